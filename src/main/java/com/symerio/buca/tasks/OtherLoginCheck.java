/*
 * Runs a secondary login check as a background task behind a progress dialog. The first parameter
 * is the email and the second the login type. doInBackground returns "Email Missing" when the
 * email is the placeholder "email", and null otherwise. onPostExecute always dismisses the dialog,
 * then maps a non-null result to a listener callback, an alert dialog or a toast. extractJson
 * reads a "Login" object: an "ok" status sets the isOtherLogin preference, and an "invalid" status
 * saves the server message in the invalid field.
 */
package com.symerio.buca.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.symerio.buca.listeners.OnLoginListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherLoginCheck extends AsyncTask<String, Void, String> {

	private Activity activity;
	private ProgressDialog pDialog;
	private SharedPreferences pref;

	private OnLoginListener callback;

	public OtherLoginCheck(Activity activity, OnLoginListener callback) {
		this.activity = activity;
		this.pref = PreferenceManager.getDefaultSharedPreferences(this.activity);
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		pDialog = ProgressDialog.show(activity, "", "Login process...");
	}

	@Override
	protected String doInBackground(String... params) {
		String result = null;
		String email = params[0];
		String loginType = params[1];

		// The literal "email", in any case, is treated as the marker for a missing address.
		if (email.equalsIgnoreCase("email"))
			result = "Email Missing";
		else {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("loginwith", loginType));
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (pDialog != null)
			pDialog.dismiss();

		pDialog = null;

		if (result != null) {
			// "ok" is matched ignoring case, but "invalid" and "Email Missing" must match exactly;
			// a null result triggers no callback.
			if (result.equalsIgnoreCase("ok"))
				callback.onLoginSuccess();
			else if (result.equals("invalid"))
				callback.onLoginFailed(invalid);
			else if (result.equals("Email Missing"))
				new AlertDialog.Builder(activity)
						.setMessage(
								"Sign In problem with your Facebook account due to not found your email address. Please confirm your email addres in your Facebook account")
						.setPositiveButton("OK", null).create().show();
			else
				Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
		}
	}

	// Server message for an "invalid" login status
	private String invalid;

	/**
	 * Returns "ok", the status text for "invalid", or "Invalid response" for any other status; a
	 * missing "Login" object or status key throws JSONException.
	 */
	private String extractJson(String content) throws JSONException {
		String result;

		JSONObject json = new JSONObject(content);
		JSONObject mainObj = json.getJSONObject("Login");

		if (mainObj.getString("status").equalsIgnoreCase("ok")) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("isOtherLogin", true);
			edit.commit();
			result = "ok";
		} else if (mainObj.getString("status").equalsIgnoreCase("invalid")) {
			// Stored before the status is returned, so onPostExecute can pass it to onLoginFailed.
			invalid = mainObj.getString("message");
			result = mainObj.getString("status");
		} else
			result = "Invalid response";

		return result;
	}
}
