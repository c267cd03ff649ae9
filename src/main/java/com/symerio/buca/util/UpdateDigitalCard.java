/*
 * Sends edited digital-card details for either the signed-in user or a contact in one multipart
 * POST. On success it updates the user's image path before notifying the listener. The constructor
 * reads default shared preferences once to decide whose data this is and to fetch the stored
 * MYBUCA_ID, which is sent as profile_id. doInBackground builds the form, saves any image URL from
 * the reply in imagePath, and reduces the reply to a status string. onPostExecute applies that
 * path to the user object on the UI thread.
 */
package com.symerio.buca.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.symerio.buca.listeners.OnResubmitDigitalCard;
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

public class UpdateDigitalCard extends AsyncTask<HttpResponse, Integer, String> {

    // All variable used for upload

    private ProgressDialog pDialog;
    private Context context;

    private String action = "";
    private Users user;
    private OnResubmitDigitalCard callback;
    /**
     * Set from the reply on success. It stays null when the reply names neither image key.
     */
    private String imagePath;
    private int rotate = 0;

    // All variable required for showing which profile image to display and store

    private SharedPreferences pref;
    private boolean isMydata;
    private String profileId;

    public UpdateDigitalCard(Context context, String action, Users user, OnResubmitDigitalCard listener, int rotate) {
        this.rotate = rotate;
        this.action = action;
        this.context = context;
        this.user = user;
        callback = listener;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The same test as the saved-login check: both the id and the email must equal the stored
        // values.
        isMydata = user.ID.equals(pref.getString("user_id", "-1")) && user.email.equals(pref.getString("email", ""));
        profileId = pref.getString("MYBUCA_ID", "");
    }

    @Override
    protected void onPreExecute() {
        pDialog = ProgressDialog.show(context, "", "Resubmitting card.");
    }

    @Override
    protected String doInBackground(HttpResponse... args) {

        HttpClient httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost("http://www.cardservice.example/jsonService/index.php");

        try {
            CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
                @Override
                public void transferred(long num) {
                }
            });

            multipartContent.addPart("action", new StringBody(action));
            // contact_id is sent only for a contact. The user's own card is identified by email
            // and profile_id.
            if (!isMydata) {
                multipartContent.addPart("contact_id", new StringBody(user.ID));
            }
            multipartContent.addPart("email", new StringBody(user.email));
            multipartContent.addPart("profile_id", new StringBody(profileId));
            // work_no fills the phone field and mobile_no fills the mobile field.
            multipartContent.addPart("phone", new StringBody(user.work_no));
            multipartContent.addPart("name", new StringBody(user.fullName));
            multipartContent.addPart("title", new StringBody(user.title));
            multipartContent.addPart("address", new StringBody(user.address));
            multipartContent.addPart("company", new StringBody(user.company));
            multipartContent.addPart("mobile", new StringBody(user.mobile_no));
            multipartContent.addPart("fax", new StringBody(user.fax));
            multipartContent.addPart("website", new StringBody(user.website));
            multipartContent.addPart("rotate", new StringBody(rotate + ""));

            // contact image addition
            if (!user.imagePath.equals("") && !isMydata && !user.imagePath.startsWith("http")) {
                multipartContent.addPart("contact_image", new FileBody(new File(user.imagePath)));
            } else if (!user.imagePath.equals("") && isMydata && !user.imagePath.startsWith("http")) { //a remote url means the picture is unchanged
                multipartContent.addPart("profile_image", new FileBody(new File(user.imagePath)));
            }


            httpPost.setEntity(multipartContent);
            HttpResponse response = httpClient.execute(httpPost, localContext);
            String serverResponse = EntityUtils.toString(response.getEntity());
            return extractJsonResponse(serverResponse);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Error";
    }

    /**
     * On success, contact_image wins over profile_image when both are present. A failed reply
     * returns its error text, and a missing or unknown status returns invalid response. A
     * JSONException goes up to doInBackground's catch, which returns Error.
     */
    private String extractJsonResponse(String serverResponse) throws JSONException {
        JSONObject jObject = new JSONObject(serverResponse);
        if (jObject.has("status")) {
            if (jObject.getString("status").equalsIgnoreCase("success")) {
                if (jObject.has("contact_image")) {
                    imagePath = jObject.getString("contact_image");
                } else if (jObject.has("profile_image")) {
                    imagePath = jObject.getString("profile_image");
                }
                return "success";
            } else if (jObject.getString("status").equalsIgnoreCase("failed")) {
                return jObject.getString("error");
            }
        }
        return "invalid response";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (pDialog != null) {
            pDialog.dismiss();
        }
        pDialog = null;

        if (result != null) {
            if (result.equals("success")) {
                // Replaces the local path with the path from the reply. If that is an http URL, a
                // later submit does not upload the image again.
                user.imagePath = imagePath;
                callback.onSubmitted(user, "Profile updated successfully.");
            } else {
                callback.onFailed(result);
            }
        } else {
            callback.onFailed("Internal problem");
        }
    }

}
