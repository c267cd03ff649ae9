/*
 * Edits the social links, notes and tag of a contact or of the signed-in user's own profile. The
 * user arrives as a Users parcel in the arguments, and onCreateView fills one EditText per link,
 * the notes field and a tag button. Done runs isValid and then onUpdate, which sends the field
 * values in the background through HttpRequests. A "success" reply copies the sent values into the
 * same Users object. Either way that object is handed to the hosting ContactDetailsActivity, and
 * any other reply is shown in a dialog. isMyData decides whether the tag controls show and which
 * link field is locked, and it is sent along with the update.
 */
package com.symerio.buca.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;

import com.symerio.buca.ContactDetailsActivity;
import com.symerio.buca.R;
import com.symerio.buca.TagsListActivity;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.HttpRequests;
import com.symerio.buca.util.Utility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class EditSocialFragment extends Fragment {

	/**
	 * Request code that onActivityResult matches to recognise the tag picker's answer.
	 */
	private static final int SELECT_TAG = 1111;
	/**
	 * Set once in onCreateView; onUpdate reads it to choose how the update is sent.
	 */
	private boolean isMyData;
	/**
	 * Replaced by the "user" argument when one is given, and updated in place only after a
	 * successful save.
	 */
	private Users user = new Users();
	private EditText linkedView;
	private EditText facebookView;
	private EditText twitterView;
	private EditText youtubeView;
	private EditText googleplusView;
	private EditText pInterestView;
	private EditText instagramView;
	private EditText notesView;
	private SharedPreferences pref;
	private Button tagView;

	public EditSocialFragment() {
	}

	/**
	 * The user travels in the arguments bundle under "user", which is how onCreateView gets it
	 * back.
	 */
	public static EditSocialFragment getInstance(Users user) {
		EditSocialFragment f = new EditSocialFragment();
		Bundle extra = new Bundle();
		extra.putParcelable("user", user);
		f.setArguments(extra);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The default preferences hold the signed-in user_id, email and MYBUCA_ID that the checks
		// and the update below read.
		pref=PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (getArguments() != null) {
			user = getArguments().getParcelable("user");
		}

		View root = inflater.inflate(R.layout.user_edit_social_details, null);
		View doneBtn=root.findViewById(R.id.done_details);
		doneBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The keyboard is hidden from whichever field has focus before the save starts,
				// and nothing is sent unless every link passes isValid.
				if(isValid())
				{
					if(linkedView.hasFocus())
					{
						Utility.hideKeyboard(getActivity(), linkedView);
					}else if (facebookView.hasFocus()) {
						Utility.hideKeyboard(getActivity(), facebookView);
						
					}else if (twitterView.hasFocus()) {
						Utility.hideKeyboard(getActivity(), twitterView);
					}else if (youtubeView.hasFocus()) {
						Utility.hideKeyboard(getActivity(), youtubeView);
					}else if (googleplusView.hasFocus()) {
						Utility.hideKeyboard(getActivity(), googleplusView);
					}else if (pInterestView.hasFocus()) {
						Utility.hideKeyboard(getActivity(), pInterestView);
					}else if (instagramView.hasFocus()) {
						Utility.hideKeyboard(getActivity(), instagramView);
					}else if (notesView.hasFocus()) {
						Utility.hideKeyboard(getActivity(), notesView);
					}
					onUpdate();
				}
				
			}
		});
		// Both the stored id (default "-1") and the stored email (default "") must match. For
		// example, ID "42" with stored id "42" but a different stored email gives false, so the
		// screen works in contact mode.
		isMyData = user.ID.equals(pref.getString("user_id", "-1"))
				&& user.email.equals(pref.getString("email", ""));
		linkedView = (EditText) root.findViewById(R.id.linkedin_link);
		linkedView.setText(user.link_linkedin);
		linkedView.requestFocus();
		
		facebookView = (EditText) root.findViewById(R.id.facebook_link);
		facebookView.setText(user.link_facebook);
		
		twitterView = (EditText) root.findViewById(R.id.twitter_link);
		twitterView.setText(user.link_twitter);
		
		youtubeView = (EditText) root.findViewById(R.id.youtube_link);
		youtubeView.setText(user.link_youtube);
		
		googleplusView = (EditText) root.findViewById(R.id.google_link);
		googleplusView.setText(user.link_googleplus);

		pInterestView = (EditText) root.findViewById(R.id.pinterest_link);
		pInterestView.setText(user.link_pinterest);

		instagramView = (EditText) root.findViewById(R.id.instagram_link);
		instagramView.setText(user.link_instagram);
		
		notesView =(EditText) root.findViewById(R.id.notes);
		notesView.setText(user.notes);
		if (isMyData) {
			root.findViewById(R.id.tag_label).setVisibility(View.GONE);
			root.findViewById(R.id.tags).setVisibility(View.GONE);
		}
		tagView = (Button) root.findViewById(R.id.tags);
		tagView.setText(user.tags);
		// The button's tag carries the tag id; onActivityResult replaces it and onUpdate reads it
		// back as a String.
		tagView.setTag(user.tag_id);
		tagView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						TagsListActivity.class);
				// The chosen tag comes back in onActivityResult under SELECT_TAG.
				startActivityForResult(intent, SELECT_TAG);
			
			}
		});
		tagView.setVisibility(isMyData ? View.GONE : View.VISIBLE);
		// On the user's own data, lock the Facebook or LinkedIn link field
		if (isMyData) {
			// Facebook takes precedence, so when both flags are set only the Facebook field is
			// locked.
			if(user.isFacebook)
			{
				facebookView.setEnabled(false);
			}else if(user.isLinkedIn)
			{
				linkedView.setEnabled(false);
			}
		}
		return root;
	}
	/**
	 * Checks the links in a fixed order (LinkedIn, Facebook, Twitter, YouTube, Google+, Pinterest,
	 * Instagram) and stops at the first bad one, focusing it and setting its error. Empty links
	 * pass and notes are never checked. For example, Facebook "facebook.com/x" has no scheme, so
	 * URLUtil.isValidUrl rejects it and false is returned.
	 */
	protected boolean isValid() {
		boolean valid=false;
		Users tempUser=new Users();
		tempUser.link_facebook=facebookView.getText().toString().trim();
		tempUser.link_googleplus=googleplusView.getText().toString().trim();
		tempUser.link_instagram=instagramView.getText().toString().trim();
		tempUser.link_linkedin=linkedView.getText().toString().trim();
		tempUser.link_pinterest=pInterestView.getText().toString().trim();
		tempUser.link_twitter=twitterView.getText().toString().trim();
		tempUser.link_youtube=youtubeView.getText().toString().trim();
		
		
		// A link fails only when it is non-empty and not a URL that URLUtil accepts.
		if((tempUser.link_linkedin.equals("")?false:true)&
				(!URLUtil.isValidUrl(tempUser.link_linkedin)))
		{
			linkedView.requestFocus();
			linkedView.setError("Invalid url");
		}else if ((tempUser.link_facebook.equals("")?false:true)&
				(!URLUtil.isValidUrl(tempUser.link_facebook))) {
			facebookView.requestFocus();
			facebookView.setError("Invalid url");
			
		}else if ((tempUser.link_twitter.equals("")?false:true)&
				(!URLUtil.isValidUrl(tempUser.link_twitter))) {
			twitterView.requestFocus();
			twitterView.setError("Invalid url");
		}else if ((tempUser.link_youtube.equals("")?false:true)&
				(!URLUtil.isValidUrl(tempUser.link_youtube))) {
			youtubeView.requestFocus();
			youtubeView.setError("Invalid url");
		}else if ((tempUser.link_googleplus.equals("")?false:true)&
				(!URLUtil.isValidUrl(tempUser.link_googleplus))) {
			googleplusView.requestFocus();
			googleplusView.setError("Invalid url");
		}else if ((tempUser.link_pinterest.equals("")?false:true)&
				(!URLUtil.isValidUrl(tempUser.link_pinterest))) {
			pInterestView.requestFocus();
			pInterestView.setError("Invalid url");
		}else if ((tempUser.link_instagram.equals("")?false:true)&
				(!URLUtil.isValidUrl(tempUser.link_instagram))) {
			instagramView.requestFocus();
			instagramView.setError("Invalid url");
		}else {
			// Reached only when all seven links are empty or valid.
			valid=true;
		}
		return valid;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SELECT_TAG:
			// A cancelled picker leaves the previous tag text and id in place; on OK both come
			// from the "tag" and "tag_id" extras.
			if (resultCode == Activity.RESULT_OK) {
				tagView.setText(data.getExtras().getString("tag"));
				tagView.setTag(data.getExtras().getString("tag_id"));
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Shows a progress dialog, then in the background builds a fresh Users from the fields plus
	 * the existing ID and email. It posts them with the stored MYBUCA_ID and isMyData, and reduces
	 * the reply to "success" or a message for the user.
	 */
	protected void onUpdate() {
		// Kept for the task, which may end after the fragment has left its activity.
		final Activity activity = getActivity();
		new AsyncTask<Void, Void, String>() {
			ProgressDialog pDialog;
			// Holds exactly the values that were sent, so onPostExecute copies into user only what
			// the server accepted.
			Users tempUser=new Users();
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getActivity(), "",
						getString(R.string.update_details_dialog_msg));
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				tempUser.ID=user.ID;
				tempUser.link_facebook=facebookView.getText().toString().trim();
				tempUser.link_googleplus=googleplusView.getText().toString().trim();
				tempUser.link_instagram=instagramView.getText().toString().trim();
				tempUser.link_linkedin=linkedView.getText().toString().trim();
				tempUser.link_pinterest=pInterestView.getText().toString().trim();
				tempUser.link_twitter=twitterView.getText().toString().trim();
				tempUser.link_youtube=youtubeView.getText().toString().trim();
				tempUser.notes=notesView.getText().toString().trim();
				// The tag id comes from the button's tag, set at creation or by the tag picker.
				tempUser.tag_id=(String)tagView.getTag();
				tempUser.tags=tagView.getText().toString();
				tempUser.email=user.email;
				HttpRequests request = new HttpRequests();
				try {
					request.onUpdateUserSocial(tempUser, pref.getString("MYBUCA_ID", ""), isMyData);
					// On any exception the result becomes a resource message or "Error" instead,
					// so onPostExecute always gets text to show.
					result = extractJson(request.getContent());

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = activity.getString(
							R.string.client_protocol_error);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					result = "Error";
				} catch (IOException e) {
					e.printStackTrace();
					result = "Error";
				} catch (JSONException e) {
					e.printStackTrace();
					result = activity.getString(R.string.json_parsing_error);
				}

				return result;

			}

			// Parses the reply as a JSON object. A "status" of "success" in any letter case yields
			// "success"; any other status yields the "error" field. A missing key throws
			// JSONException, which doInBackground turns into json_parsing_error.
			private String extractJson(String content) throws JSONException {
				String result = "";
				JSONObject json = new JSONObject(content);
				if (json.getString("status").equalsIgnoreCase("success")) {
					result = "success";
				} else if (!json.getString("status").equalsIgnoreCase("success")) {
					result = json.getString("error");
				} else {
					result = "Invalid response";
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The dialog is dismissed before the detached check, so it is closed even when
				// nothing else can be shown.
				if (pDialog != null) {
					pDialog.dismiss();
				}
				pDialog = null;
				// Nothing is left to show the answer on once the fragment has left its activity.
				if (getActivity() == null) {
					return;
				}

				// Only on success do the sent values replace user's fields. In both branches the
				// host then receives user through onUpdateDetails with R.id.user_social, so after
				// a failure it gets the old values.
				if (result.equals("success")) {
					user.link_facebook=tempUser.link_facebook;
					user.link_googleplus=tempUser.link_googleplus;
					user.link_instagram=tempUser.link_instagram;
					user.link_linkedin=tempUser.link_linkedin;
					user.link_pinterest=tempUser.link_pinterest;
					user.link_twitter=tempUser.link_twitter;
					user.link_youtube=tempUser.link_youtube;
					user.link_youtube=tempUser.link_youtube;
					user.notes=tempUser.notes;
					user.tag_id=tempUser.tag_id;
					user.tags=tempUser.tags;
					showMessage("Profile updated successfully.");
				} else {

					showMessage(result);
				}
				((ContactDetailsActivity) getActivity()).onUpdateDetails(R.id.user_social, user);
			}

		}.execute();

	}

	/**
	 * The OK button has no listener, so tapping it only closes the dialog.
	 */
	protected void showMessage(String result) {
		new AlertDialog.Builder(getActivity()).setMessage(result)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}
}
