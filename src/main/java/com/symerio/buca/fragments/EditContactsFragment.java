/*
 * Edits a user's phone, mobile, home, fax, email, address and website fields and posts them to the
 * server. Done runs isValid, hides the keyboard from the focused field and starts an AsyncTask
 * that sends the entered values through HttpRequests. The values go into a temporary Users object
 * and are copied into user only when the reply status is success. Either way, user is then handed
 * to the host ContactDetailsActivity. The email field is locked when the prefs show that this user
 * is the signed-in one.
 */
package com.symerio.buca.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.Toast;

import com.symerio.buca.ContactDetailsActivity;
import com.symerio.buca.R;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.HttpRequests;
import com.symerio.buca.util.Utility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class EditContactsFragment extends Fragment
{
	private Users user = new Users();
	private EditText phoneNoView, mobileNoView, homeNoView, faxNoView,
			emailView, addressView, websiteView;
	private SharedPreferences pref;
	/**
	 * True when both the ID and the email of user match the stored "user_id" and "email". It locks
	 * the email field and is passed to the update request.
	 */
	private boolean isMyData;

	public static EditContactsFragment getInstance(Users user)
	{
		EditContactsFragment f = new EditContactsFragment();
		Bundle extra = new Bundle();
		extra.putParcelable("user", user);
		f.setArguments(extra);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

		if (getArguments() != null)
		{
			user = getArguments().getParcelable("user");
		}

		View root = inflater.inflate(R.layout.user_edit_contacts_details, null);

		View doneBtn = root.findViewById(R.id.done_details);
		doneBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When validation fails, isValid has already focused the bad field and shown its
				// error, so the keyboard stays open.
				if (isValid())
				{
					// Checks run in field order, and the first field that has focus supplies the
					// window token.
					if (phoneNoView.hasFocus())
					{
						hideKeyboard(phoneNoView);
					}
					else if (mobileNoView.hasFocus())
					{
						hideKeyboard(mobileNoView);
					}
					else if (homeNoView.hasFocus())
					{
						hideKeyboard(homeNoView);
					}
					else if (faxNoView.hasFocus())
					{
						hideKeyboard(faxNoView);
					}
					else if (emailView.hasFocus())
					{
						hideKeyboard(emailView);
					}
					else if (addressView.hasFocus())
					{
						hideKeyboard(addressView);
					}
					else if (websiteView.hasFocus())
					{
						hideKeyboard(websiteView);
					}
					onUpdate();
				}
			}
		});

		// "-1" and "" are used when the keys are missing from the prefs.
		isMyData = user.ID.equals(pref.getString("user_id", "-1"))
				&& user.email.equals(pref.getString("email", ""));

		phoneNoView = (EditText) root.findViewById(R.id.work_number);
		phoneNoView.setText(user.work_no);
		phoneNoView.requestFocus();

		mobileNoView = (EditText) root.findViewById(R.id.mobile_number);
		mobileNoView.setText(user.mobile_no);

		homeNoView = (EditText) root.findViewById(R.id.home_number);
		homeNoView.setText(user.home_no);

		faxNoView = (EditText) root.findViewById(R.id.fax_number);
		faxNoView.setText(user.fax);


		emailView = (EditText) root.findViewById(R.id.email);
		emailView.setText(user.email);
		// Email can be edited only when the data belongs to someone other than the signed-in user.
		emailView.setEnabled(isMyData?false:true);

		addressView = (EditText) root.findViewById(R.id.address);
		addressView.setText(user.address);

		websiteView = (EditText) root.findViewById(R.id.website);
		websiteView.setText(user.website);

		return root;
	}

	/**
	 * An empty email or website passes. Email is checked first, so only one error shows at a time:
	 * with email "abc" and website "x", only the email error appears.
	 */
	protected boolean isValid()
	{
		boolean valid = false;

		String email = emailView.getText().toString().trim();
		String website = websiteView.getText().toString().trim();

		if (!email.isEmpty() && !Utility.isValidEmail(email))
		{
			emailView.requestFocus();
			emailView.setError("Invalid Email ID");
		}
		else if ((website.isEmpty() ? false : true)
				& !URLUtil.isValidUrl(website))
		{
			websiteView.requestFocus();
			websiteView.setError("Invalid url");
		}
		else
		{
			valid = true;
		}

		return valid;
	}

	protected void onUpdate()
	{
		new AsyncTask<Void, Void, String>()
		{
			ProgressDialog pDialog;
			// Holds the entered values so that user changes only after a successful reply.
			Users tempUser = new Users();

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				pDialog = ProgressDialog.show(getActivity(), "", getString(R.string.update_details_dialog_msg));
			}

			@Override
			protected String doInBackground(Void... params)
			{
				String result;

				tempUser.ID = user.ID;
				tempUser.work_no = phoneNoView.getText().toString().trim();
				// The work number field fills both work_no and phone.
				tempUser.phone = phoneNoView.getText().toString().trim();
				tempUser.mobile_no = mobileNoView.getText().toString().trim();
				tempUser.home_no = homeNoView.getText().toString().trim();
				tempUser.fax = faxNoView.getText().toString().trim();
				tempUser.email = emailView.getText().toString().trim();
				tempUser.address = addressView.getText().toString().trim();
				tempUser.website = websiteView.getText().toString().trim();

				HttpRequests request = new HttpRequests();
				try
				{
					// Sends the "MYBUCA_ID" pref, or "" when it is unset, together with isMyData.
					request.onUpdateUserContact(tempUser,
							pref.getString("MYBUCA_ID", ""), isMyData);
					// The result is "success", the server's error text, or a message mapped from
					// the exception. Encoding and IO failures both give "Error".
					result = extractJson(request.getContent());
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
					result = getActivity().getString(
							R.string.client_protocol_error);
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					result = "Error";
				}
				catch (IOException e)
				{
					e.printStackTrace();
					result = "Error";
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					result = getString(R.string.json_parsing_error);
				}
				return result;
			}

			// Status is compared without regard to case, so "Success" counts. A missing "status"
			// or "error" key throws JSONException, which doInBackground turns into the parsing
			// error message.
			private String extractJson(String content) throws JSONException
			{
				String message;
				JSONObject json = new JSONObject(content);
				if (json.getString("status").equalsIgnoreCase("success"))
				{
					message = "success";
				}
				else if (!json.getString("status").equalsIgnoreCase("success"))
				{
					message = json.getString("error");
				}
				else
				{
					message = "Invalid response";
				}
				return message;
			}

			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
				if (pDialog != null)
				{
					pDialog.dismiss();
				}

				// The dialog reference is cleared once it has been dismissed.
				pDialog = null;

				// Copies only the edited contact fields. The ID and any other fields of user stay
				// as they were.
				if (result.equals("success"))
				{
					user.work_no = tempUser.work_no;
					user.phone = tempUser.phone;
					user.mobile_no = tempUser.mobile_no;
					user.home_no = tempUser.home_no;
					user.fax = tempUser.fax;
					user.email = tempUser.email;
					user.address = tempUser.address;
					user.website = tempUser.website;
				}

				// The toast shows the result. user is then passed to the host whether or not the
				// update worked, unchanged when it failed.
				if (result.contains("success"))
				{
					Toast.makeText(getActivity(),
							"Profile updated successfully.",
							Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(getActivity(), result,
							Toast.LENGTH_LONG).show();
				}
				((ContactDetailsActivity) getActivity()).onUpdateDetails(
						R.id.user_contacts, user);
			}

		}.execute();
	}

	/**
	 * Closes the soft keyboard for the window that holds the given field, with no flags.
	 */
	private void hideKeyboard(EditText editText)
	{
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
