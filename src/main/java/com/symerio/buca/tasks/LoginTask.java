/*
 * Runs a login request off the UI thread while a progress dialog is shown. The first two
 * parameters go to HttpRequests.onLogin, and the reply is parsed as JSON. On a "success" status,
 * user fields are saved to the default shared preferences. Exceptions become message strings
 * instead of being thrown, and onPostExecute turns the resulting string into one OnLoginListener
 * callback on the UI thread.
 */
package com.symerio.buca.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.symerio.buca.R;
import com.symerio.buca.listeners.OnLoginListener;
import com.symerio.buca.util.HttpRequests;
import com.symerio.buca.util.L;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, String> {
	private OnLoginListener callback;
	private Context context;
	private ProgressDialog pDialog;
	private SharedPreferences pref;

	public LoginTask(Context context, OnLoginListener callback) {
		this.callback = callback;
		this.context = context;
		this.pref = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// The dialog kept here is dismissed in onPostExecute, which runs after doInBackground
		// whatever it returns.
		pDialog = ProgressDialog.show(context, "", "Login verification");
	}

	@Override
	protected String doInBackground(String... params) {
		String result = null;

		HttpRequests request = new HttpRequests();

		try {
			// Needs at least two parameters; with fewer the index error is not among the caught
			// exceptions.
			request.onLogin(params[0], params[1]);
			result = extractJson(request.getContent());
		} catch (JSONException e) {
			e.printStackTrace();
			// Each caught failure becomes a message string, which onPostExecute passes on to
			// onLoginFailed.
			result = context.getString(R.string.json_parsing_error);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = context.getString(R.string.client_protocol_error);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			result = context.getString(R.string.io_error);
		}

		return result;
	}

	/**
	 * Returns the status text exactly as received when it matches "success" or "failed" ignoring
	 * case (for example "Success"), or null for any other status; a missing or non-JSON field
	 * throws JSONException.
	 */
	private String extractJson(String content) throws JSONException {
		String result;

		L.e(content);

		JSONObject json = new JSONObject(content);

		if (json.getString("status").equalsIgnoreCase("success")) {
			SharedPreferences.Editor editor = pref.edit();
			// getString throws if userid, email or is_premium is absent, so commit is never
			// reached and none of these values are saved.
			editor.putString("user_id", json.getString("userid"));
			// optString gives an empty string when buca_id is missing, and the same value seeds
			// both buca_id and default_buca_id.
			editor.putString("buca_id", json.optString("buca_id"));
			editor.putString("default_buca_id", json.optString("buca_id"));
			editor.putString("email", json.getString("email"));
			// Only the exact text "1" marks the user as premium; anything else stores false.
			editor.putBoolean("is_premium", json.getString("is_premium").equals("1"));
			editor.commit();

			result = json.getString("status");
		} else if (json.getString("status").equalsIgnoreCase("failed")) {
			result = json.getString("status");
		} else {
			result = null;
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (pDialog != null)
			pDialog.dismiss();
		pDialog = null;

		// Case is ignored here because extractJson keeps the server's casing; any other text, such
		// as a resource error message, is shown as the failure reason.
		if (result != null) {
			if (result.equalsIgnoreCase("failed"))
				callback.onLoginFailed("Invalid username or password.");
			else if (result.equalsIgnoreCase("success"))
				callback.onLoginSuccess();
			else
				callback.onLoginFailed(result);
		} else
			callback.onLoginFailed("Something goes wrong");
	}
}
