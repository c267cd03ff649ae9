/*
 * Edits the "about" part of a user profile (identifier, summary and skills) and opens a separate
 * list activity for work and education entries. onCreateView fills the fields from the user
 * parcel, and the done button runs isValid, hides the keyboard and calls onUpdate, which sends the
 * changes from an AsyncTask and reports back to ContactDetailsActivity. Lists edited in
 * WorkEducationListActivity return through onActivityResult, which replaces the user's list and
 * rebuilds its display text. isMyData decides whether the identifier field is editable, whether it
 * is validated and how it is prefixed before sending.
 */
package com.symerio.buca.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.symerio.buca.ContactDetailsActivity;
import com.symerio.buca.R;
import com.symerio.buca.WorkEducationListActivity;
import com.symerio.buca.model.EducationDetails;
import com.symerio.buca.model.Users;
import com.symerio.buca.model.WorkDetails;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAboutFragment extends Fragment {
	/**
	 * Request code that onActivityResult uses to forward login results to the active Facebook
	 * Session.
	 */
	private static final int FACEBOOK_LOGIN = 64206;
	/**
	 * Request code for the work/education list activity, matched in onActivityResult.
	 */
	private static final int WORK_EDUCATION_REQUEST = 212121;

	private EditText bucaidView, summaryView, skillsView;
	private TextView experienceView, educationView;

	private SharedPreferences pref;
	private Users user;
	/**
	 * Set in onCreateView by comparing the user's ID and email with the "user_id" and "email"
	 * preferences.
	 */
	private boolean isMyData;
	
	public static EditAboutFragment getInstance(Users user) {
		EditAboutFragment f = new EditAboutFragment();
		Bundle extra = new Bundle();
		extra.putParcelable("user", user);
		f.setArguments(extra);
		return f;
	}
	
	public EditAboutFragment() {
		user = new Users();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (getArguments() != null)
			user = getArguments().getParcelable("user");
		
		View root = inflater.inflate(R.layout.user_edit_about_detail, null);

		View doneBtn = root.findViewById(R.id.done_details);
		// Done proceeds only when isValid passes; the keyboard is hidden using whichever of the
		// three edit fields holds focus, since hiding needs that view's window token.
		doneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isValid()) {
					if (bucaidView.hasFocus())
						hideKeyboard(bucaidView);
					else if (summaryView.hasFocus())
						hideKeyboard(summaryView);
					else if (skillsView.hasFocus())
						hideKeyboard(skillsView);
					
					onUpdate();
				}
			}
		});
		
		isMyData = user.ID.equals(pref.getString("user_id", "-1")) && user.email.equals(pref.getString("email", ""));

		bucaidView = (EditText) root.findViewById(R.id.bucaid);
		// On your own profile the id field is disabled and shown as stored; for another user a
		// stored "@abc" is shown as "abc", because isValid rejects "@" and onUpdate adds it back.
		bucaidView.setEnabled(isMyData ? false : true);
		if (isMyData) {
			bucaidView.setText(user.buca_id);
		} else if (!user.buca_id.isEmpty() && user.buca_id.startsWith("@")) 
			bucaidView.setText(user.buca_id.substring(1));
		
		// Focus starts on the id field and moves to summary on your own profile, where the id
		// field is disabled.
		bucaidView.requestFocus();

		summaryView = (EditText) root.findViewById(R.id.summary);
		summaryView.setText(user.summary);
		if (isMyData)
			summaryView.requestFocus();
		
		experienceView = (TextView) root.findViewById(R.id.experience);
		// When experience is empty, the layout's default text stays in place.
		if (!user.experience.equals(""))
			experienceView.setText(user.experience);

		// Both list views share showMoreDetails, which branches on the clicked view's id.
		experienceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMoreDetails(v.getId());
			}
		});

		educationView = (TextView) root.findViewById(R.id.education);
		if (!user.education.equals(""))
			educationView.setText(user.education);

		educationView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMoreDetails(v.getId());
			}
		});

		skillsView = (EditText) root.findViewById(R.id.skills);
		skillsView.setText(user.skill);

		TextView connTextView = (TextView) root.findViewById(R.id.connection);
		connTextView.setVisibility(View.GONE);

		return root;
	}

	/**
	 * Checks run in order and the first failure focuses the field and sets its error: an "@", then
	 * a space, then the pattern. The pattern requires a lowercase first letter followed by
	 * lowercase letters, digits, '.', '_', '|' or '-'; for example "john.d" passes, while "John"
	 * and "1abc" fail.
	 */
	protected boolean isValid() {
		boolean valid = true;
		String bucaId = bucaidView.getText().toString().trim();
		// Only a non-empty id entered for another user is checked
		if (!isMyData && (isMyData || !bucaId.isEmpty())) {
			if (bucaId.contains("@")) {
				valid = false;
				bucaidView.requestFocus();
				bucaidView.setError("Please remove @");
			} else if (bucaId.contains(" ")) {
				valid = false;
				bucaidView.requestFocus();
				bucaidView.setError("Space not allow");
			} else {
				String regExpn = "^[a-z][a-z0-9._|-]*$";

				Pattern pattern = Pattern.compile(regExpn);
				Matcher matcher = pattern.matcher(bucaId);

				if (!matcher.matches()) {
					valid = false;
					bucaidView.requestFocus();
					bucaidView.setError(getString(R.string.invalid_bucaid_character_msg));
				}
			}
		}

		return valid;
	}

	protected void onUpdate() {

		// tempUser collects the edited values, and they are copied into user only after a
		// successful response.
		new AsyncTask<Void, Void, String>() {
			ProgressDialog pDialog;
			Users tempUser = new Users();

			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getActivity(), "", getString(R.string.update_details_dialog_msg));
			}

			@Override
			protected String doInBackground(Void... params) {
				tempUser.ID = user.ID;
				if (isMyData)
					tempUser.buca_id = bucaidView.getText().toString().trim();
				else {
					String bucaid = bucaidView.getText().toString().trim();
					// For another user, "@abc" is sent unchanged, "abc" becomes "@abc", and an
					// empty field leaves buca_id as new Users() set it.
					if (bucaid.startsWith("@"))
						tempUser.buca_id = bucaid;
					else if (!bucaid.isEmpty() & !bucaid.startsWith("@"))
						tempUser.buca_id = "@" + bucaid;
				}
				
				tempUser.summary = summaryView.getText().toString().trim();
				tempUser.skill = skillsView.getText().toString().trim();
				tempUser.email = user.email;
				
				HttpRequests request = new HttpRequests();
				
				String responseMsg = "";

				try {
					// Sends using the "MYBUCA_ID" preference (empty by default) and isMyData, then
					// parses the response body with extractJson.
					request.onUpdateUserAbout(tempUser, pref.getString("MYBUCA_ID", ""), isMyData);
					responseMsg = extractJson(request.getContent());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					responseMsg = getActivity().getString(R.string.client_protocol_error);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					responseMsg = "Error";
				} catch (IOException e) {
					e.printStackTrace();
					responseMsg = "Error";
				} catch (JSONException e) {
					e.printStackTrace();
					responseMsg = getString(R.string.json_parsing_error);
				}

				return responseMsg;
			}

			// Returns "success" when "status" equals success ignoring case, and otherwise the
			// "error" field, so {"status":"fail","error":"Taken"} gives "Taken". A missing key
			// throws JSONException, which doInBackground catches.
			private String extractJson(String content) throws JSONException {
				String status = "";
				JSONObject json = new JSONObject(content);
				status = json.getString("status").equalsIgnoreCase("success") ? "success" : !json.getString("status").equalsIgnoreCase(
						"success") ? json.getString("error") : "Invalid response";

				return status;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null)
					pDialog.dismiss();

				pDialog = null;

				// Only on success does user take the new values; the activity is notified with
				// R.id.user_about in every case, with the old values kept after a failure.
				if (result.equals("success")) {
					// update details
					user.buca_id = tempUser.buca_id;
					user.summary = tempUser.summary;
					user.skill = tempUser.skill;
				}

				if (result.equals("success"))
					Toast.makeText(getActivity(), "Profile updated successfully.", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
				
				((ContactDetailsActivity)getActivity()).onUpdateDetails(R.id.user_about, user);
			}

		}.execute();

	}

	/**
	 * Passes the user's id and email plus, for the clicked view, the list_type and current list;
	 * any other id sends neither. The result comes back to onActivityResult under
	 * WORK_EDUCATION_REQUEST.
	 */
	private void showMoreDetails(int id) {
		Intent intent = new Intent(getActivity(), WorkEducationListActivity.class);
		intent.putExtra("user_id", user.ID);
		intent.putExtra("email", user.email);
		switch (id) {
		case R.id.experience:
			intent.putExtra("list_type", "Experience");
			intent.putParcelableArrayListExtra("experience", user.workList);
			break;
		case R.id.education:
			intent.putExtra("list_type", "Education");
			intent.putParcelableArrayListExtra("education", user.educationList);
			break;
		default:
			break;
		}

		startActivityForResult(intent, WORK_EDUCATION_REQUEST);
	}

	/**
	 * Creates a new session and makes it active; its callback invites friends once the session is
	 * opened or already holds publish_actions.
	 */
	private void sendRequestDialog() {
		Session session = new Session(getActivity());
		Session.setActiveSession(session);
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

		Session.StatusCallback statusCallback = new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened() || session.getPermissions().contains("publish_actions"))
					iniviteFBFriends(session);
				else {
					if (session.isOpened()) {
						Session.OpenRequest open = new Session.OpenRequest(getActivity()).setCallback(this);
						List<String> permission = new ArrayList<String>();
						permission.add("publish_actions");
						open.setPermissions(permission);
						session.openForPublish(open);
					}

				}
			}
		};

		// An opened, closed or opening session goes through openActiveSession with the login UI
		// allowed; any other state opens for read with the same callback.
		if (session.isOpened() || session.isClosed() || session.getState() == SessionState.OPENING) {
			session = Session.openActiveSession(getActivity(), true, statusCallback);
		} else
			session.openForRead(new Session.OpenRequest(getActivity()).setCallback(statusCallback));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case FACEBOOK_LOGIN:
			// resultCode < 0 matches Activity.RESULT_OK (-1), so only successful login results
			// reach the session.
			if (resultCode < 0)
				Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);

			break;
		case WORK_EDUCATION_REQUEST:
			if (resultCode == Activity.RESULT_OK && data != null) {
				// Each result carries one list, and experience is checked first. The lists are
				// cleared and refilled in place, so user keeps the same list objects.
				if (data.getExtras().containsKey("experience")) {
					user.workList.clear();
					ArrayList<WorkDetails> _workList = data.getExtras().getParcelableArrayList("experience");
					for (WorkDetails details : _workList)
						user.workList.add(details);

					// The display text comes from the first entry joined by newlines, so "Acme",
					// "Dev", "Apps" gives "Acme\nDev\nApps"; an empty list keeps the previous
					// text.
					if (user.workList.size() > 0) {
						WorkDetails details = user.workList.get(0);
						StringBuilder sb = new StringBuilder();
						sb.append(details.companyName).append("\n").append(details.position).append("\n").append(details.description);
						user.experience = sb.toString();
					}

					if (!user.experience.equals(""))
						experienceView.setText(user.experience);

				} else if (data.getExtras().containsKey("education")) {
					user.educationList.clear();
					ArrayList<EducationDetails> eduList = data.getExtras().getParcelableArrayList("education");
					for (EducationDetails details : eduList)
						user.educationList.add(details);

					if (user.educationList.size() > 0) {
						EducationDetails details = user.educationList.get(0);
						StringBuilder sb = new StringBuilder();
						sb.append(details.name).append("\n").append(details.degree).append("\n").append(details.summary);
						user.education = sb.toString();
					}

					if (!user.education.equals(""))
						educationView.setText(user.education);
				}

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Opens an apprequests web dialog with the share message. A cancel exception or missing
	 * request id toasts "Request cancelled", any other error toasts "Network Error", and a
	 * returned request id toasts "Request sent".
	 */
	protected void iniviteFBFriends(Session session) {
		Bundle params = new Bundle();
		params.putString("message", getString(R.string.share_app_msg));

		WebDialog.Builder builder = new WebDialog.Builder(getActivity(), Session.getActiveSession(), "apprequests", params);
		builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error != null) {
					if (error instanceof FacebookOperationCanceledException) {
						Toast.makeText(getActivity(), "Request cancelled", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
					}
				} else {

					final String requestId = values.getString("request");
					if (requestId != null) {
						Toast.makeText(getActivity(), "Request sent", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), "Request cancelled", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		WebDialog webDialog = builder.build();
		webDialog.show();
	}

	/**
	 * Hides the soft keyboard for the window that holds the given field, passing no extra flags.
	 */
	private void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
