/*
 * Uploads a contact's card images and profile details in one multipart POST on a background
 * thread, behind a progress dialog. The request carries the fixed action, the front and back card
 * files when their paths are non-empty, the stored user email, the profile id and optional
 * orientation flags. The JSON reply is reduced to "success", the raw JSON text, or "Error" for any
 * exception. onPostExecute passes that to OnAddContact as a thank-you message or as the failure
 * text.
 */
package com.symerio.buca.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.symerio.buca.listeners.OnAddContact;
import com.symerio.buca.model.Users;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddContactPost extends
		AsyncTask<HttpResponse, Integer, String> {
	private Activity context;
	private String urlStr;
	private Users user;
	private ProgressDialog pDialog;
	private String action = "add_usercontact";
	/**
	 * Stays at "-1" unless a reply with a success status supplies contact_id.
	 */
	private String contact_id = "-1";
	private String buca_profile_id;
	private SharedPreferences pref;
	private boolean isRotateFront = false, isRotateBack = false;

	private OnAddContact callback;

	public AddContactPost(Activity context, Users user,
			OnAddContact callback, String buca_profile_id, boolean isRotateFront, boolean isRotateBack) {
		this.context = context;
		this.user = user;
		this.urlStr = BUCAKey.MAIN_DOMAIN;
		this.callback = callback;
		this.buca_profile_id = buca_profile_id;
		// The user email sent with the upload is read from these preferences, where a login stores
		// it.
		pref = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.isRotateBack = isRotateBack;
		this.isRotateFront = isRotateFront;
	}

	@Override
	protected void onPreExecute() {
		pDialog = ProgressDialog.show(context, "",
				"Adding contact please wait...");
	}

	@Override
	protected String doInBackground(HttpResponse... params) {
		String result = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(this.urlStr);

		try {
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {

						}
					});

			multipartContent.addPart("action", new StringBody(action));
			// An empty path leaves that side out of the request; a null path throws, and the catch
			// below turns that into "Error".
			if (!user.front_card.equals(""))
				multipartContent.addPart("front_card", new FileBody(new File(
						user.front_card)));
			if (!user.back_card.equals(""))
				multipartContent.addPart("back_card", new FileBody(new File(
						user.back_card)));
			// Falls back to an empty string when no email has been saved.
			multipartContent.addPart("user_email",
					new StringBody(pref.getString("email", "")));
			multipartContent.addPart("profile_id", new StringBody(
					buca_profile_id));
			
			// The orientation fields are sent as "P" only when their flag is set; otherwise they
			// are left out entirely.
			if(isRotateFront)
				multipartContent.addPart("ort_front", new StringBody(
						"P"));
			if(isRotateBack)
				multipartContent.addPart("ort_back", new StringBody(
				"P"));

			httpPost.setEntity(multipartContent);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			String serverResponse = EntityUtils
					.toString(response.getEntity());
			result = extractJsonResponse(serverResponse);
		} catch (Exception e) {
			e.printStackTrace();
			result = "Error";
		}

		return result;
	}

	/**
	 * A "success" status (any case) records contact_id and returns "success"; any other status
	 * returns the whole reply as JSON text, so the server's fields become the failure message.
	 */
	private String extractJsonResponse(String serverResponse)
			throws JSONException {
		String result = null;
		JSONObject json = new JSONObject(serverResponse);

		if (json.getString("status").equalsIgnoreCase("success")) {
			contact_id = json.getString("contact_id");
			result = "success";
		} else {
			if (!json.getString("status").equalsIgnoreCase("success"))
				result = json.toString();
			else
				result = "";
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
			// The exact string "success" comes only from extractJsonResponse; every other non-null
			// result is passed to onFailure unchanged.
			if (result.equals("success"))
				callback.onSuccess("Thank You!\nImage(s) sent for transcription and will be added to your contacts");
			else
				callback.onFailure(result);
		} else
			callback.onFailure("Internal error");
	}

}
