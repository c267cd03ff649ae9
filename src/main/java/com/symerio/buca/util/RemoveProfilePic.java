/*
 * Asks the server to remove a profile picture with a single GET request and reports the outcome to
 * the listener. The constructor reads default shared preferences to decide whether the user is the
 * signed-in account, which picks the user-image or the contact-image action. doInBackground runs
 * the request and reduces every outcome to one string: empty on success, a message otherwise.
 * onPostExecute dismisses the progress dialog and turns that string into onSuccess or onFailed.
 */
package com.symerio.buca.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.symerio.buca.R;
import com.symerio.buca.listeners.OnProfilePictureRemoveListener;
import com.symerio.buca.model.Users;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This will send the request to server to remove the profile pictures.
 * params: action=remove_user_image&email=...
 *      action=remove_contact_image&contact_id=...
 * <p>
 * The action remove_user_image will remove the image of the user and
 * figure out who is the user using the parameter email.
 * <p/>
 * The action remove_contact_image will remove the image of the contact using the
 * parameter contact_id.
 */
public class RemoveProfilePic extends AsyncTask<Void, String, String> {

    private static final String TAG = RemoveProfilePic.class.getSimpleName();

    private Activity activity;

    private ProgressDialog pDialog;
    private OnProfilePictureRemoveListener callback;

    private Users user;
    private boolean isMyData;
    private SharedPreferences pref;


    public RemoveProfilePic(Activity activity, Users user, OnProfilePictureRemoveListener listener) {
        super();

        this.callback = listener;
        this.activity = activity;
        this.user = user;

        // Whose data we are changing will determine which one to use for removing profile pictures
        pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // True only when both the id and the email equal the saved login values. With no saved
        // login, they are compared with the defaults "-1" and "".
        isMyData = user.ID.equals(pref.getString("user_id", "-1"))
                && user.email.equals(pref.getString("email", ""));
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.please_wait));
    }

    @Override
    protected String doInBackground(Void... params) {

        HttpRequests request = new HttpRequests();
        String url = "http://www.cardservice.example/jsonService/index.php";
        String content = "";
        if (isMyData) {
            // The user's own image is identified by the email, URL-encoded with Uri.encode; a
            // contact's image by its id.
            url += "?action=remove_user_image&email=" + Uri.encode(user.email);
        } else {
            url += "?action=remove_contact_image&contact_id=" + user.ID;
        }
        try {
            request.httpGetRequest(url);
            content = request.getContent();
            // Network and parse failures map to localized resource strings, so the result is never
            // null and onPostExecute can call isEmpty on it.
            return jsonExtract(content);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return activity.getResources().getString(R.string.client_protocol_error);
        } catch (IOException e) {
            e.printStackTrace();
            return activity.getResources().getString(R.string.io_error);
        } catch (JSONException e) {
            e.printStackTrace();
            return activity.getResources().getString(R.string.json_parsing_error);
        }

    }

    /**
     * Returns an empty string when status is success in any letter case. Any other status returns
     * the server's message if there is one, or a fixed text if not. A reply without status throws
     * JSONException.
     */
    private String jsonExtract(String content) throws JSONException {
        JSONObject jsonObject = new JSONObject(content);

        if (jsonObject.getString("status").equalsIgnoreCase("success")) {
            return "";
        } else if (!jsonObject.getString("status").equalsIgnoreCase("success") && jsonObject.has("message")) {
            return jsonObject.getString("message");
        } else {
            return "Invalid response from server";
        }

    }

    @Override
    protected void onPostExecute(String err) {
        super.onPostExecute(err);

        if (pDialog != null) {
            pDialog.dismiss();
        }
        pDialog = null;

        // An empty string is the success signal produced by jsonExtract.
        if (err.isEmpty()) {
            callback.onSuccess("Profile picture removed successfully");
        } else {
            callback.onFailed(err);
        }
    }
}
