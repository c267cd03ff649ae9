/*
 * Registers a user account by posting a multipart form to the given URL on a background thread and
 * turning the JSON reply into listener calls. The constructor fixes a one-letter registration type
 * from the user's social flags. doInBackground sends the user's text fields and any non-empty
 * image paths, and returns the raw reply body or a fixed error string. onPostExecute, on the UI
 * thread, dismisses the progress dialog shown in onPreExecute and hands the body to
 * extractJsonResponse. A successful or same-type reply goes through onLogin, which saves the
 * account ids to default shared preferences before telling the listener.
 */
package com.symerio.buca.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.symerio.buca.R;
import com.symerio.buca.RegisterLinkedInActivity;
import com.symerio.buca.SignInActivity;
import com.symerio.buca.listeners.OnRegisterListener;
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

public class RegisterTask extends AsyncTask<HttpResponse, Integer, String> {

    private static final String TAG = "HttpMultipartPost";
    private String urlStr;
    private Context context;
    /**
     * Set by doInBackground only after the last part is added and before execute. The progress
     * listener runs only while the body is being written, so it always divides by the real length.
     */
    private long totalSize;

    private ProgressDialog pDialog;
    private OnRegisterListener callback;

    private String action = "";
    private int rotate = 0;
    private Users user;
    /**
     * Compared with the server's registerType when the email is already registered. It also
     * decides whether the rotate field is sent.
     */
    private String registerType;     //N for normal, F facebook, L linkedin

    /**
     * action goes out as the action form field, and the shorter constructor sends it empty. rotate
     * is sent as a decimal string, and only for normal registrations.
     */
    public RegisterTask(Context context, String urlServer, String action, Users user, OnRegisterListener listener, int rotate) {
        super();
        this.rotate = rotate;
        this.action = action;
        this.context = context;
        this.user = user;
        urlStr = urlServer;
        callback = listener;

        // Determine the type of the registration

        if (user.isFacebook) {
            // Facebook is checked first, so a user flagged for both services is registered as F.
            registerType = "F";
        } else if (user.isLinkedIn) {
            registerType = "L";
        } else {
            registerType = "N";      // Normal Registration
        }
    }

    public RegisterTask(Context context, String urlServer, Users user, OnRegisterListener listener, int rotate) {
        this(context, urlServer, "", user, listener, rotate);
    }

    @Override
    protected void onPreExecute() {
        // The dialog is dismissed only in onPostExecute. That method always runs, because
        // doInBackground catches every exception.
        pDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait));
    }

    @Override
    protected String doInBackground(HttpResponse... args) {

        HttpClient httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(urlStr);

        try {
            CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
                @Override
                public void transferred(long num) {
                    // Turns bytes written into a whole percentage; for example, 25000 of 100000
                    // bytes gives 0.25 * 100 = 25.
                    publishProgress((int) ((num / (float) totalSize) * 100));
                }
            });

            multipartContent.addPart("action", new StringBody(action));

            // Each image part is added only for a non-empty path. The path is read as a local
            // file.
            if (!user.imagePath.equals("")) {
                multipartContent.addPart("user_image", new FileBody(new File(user.imagePath)));
            }

            if (!user.front_card.equals("")) {
                multipartContent.addPart("front_card", new FileBody(new File(user.front_card)));
            }
            if (!user.back_card.equals("")) {
                multipartContent.addPart("back_card", new FileBody(new File(user.back_card)));
            }
            multipartContent.addPart("username", new StringBody(user.username));
            multipartContent.addPart("profile_id", new StringBody(user.profile_id));
            multipartContent.addPart("email", new StringBody(user.email));
            multipartContent.addPart("password", new StringBody(user.password));
            multipartContent.addPart("name", new StringBody(user.fullName));

            // Exactly one of mobile, home and phone carries the number, and the other two are sent
            // empty. phoneType is matched ignoring case. For example, type "Home" with phone 555
            // sends home=555 with mobile and phone empty. Any unknown type puts primaryPhone in
            // phone instead.
            if (user.phoneType.equalsIgnoreCase("mobile")) {
                multipartContent.addPart("mobile", new StringBody(user.phone));
                multipartContent.addPart("phone", new StringBody(""));
                multipartContent.addPart("home", new StringBody(""));
            } else if (user.phoneType.equalsIgnoreCase("home")) {
                multipartContent.addPart("home", new StringBody(user.phone));
                multipartContent.addPart("mobile", new StringBody(""));
                multipartContent.addPart("phone", new StringBody(""));
            } else if (user.phoneType.equalsIgnoreCase("work")) {
                multipartContent.addPart("phone", new StringBody(user.phone));
                multipartContent.addPart("mobile", new StringBody(""));
                multipartContent.addPart("home", new StringBody(""));
            } else {
                multipartContent.addPart("phone", new StringBody(user.primaryPhone));
                multipartContent.addPart("mobile", new StringBody(""));
                multipartContent.addPart("home", new StringBody(""));
            }

            multipartContent.addPart("fax", new StringBody(user.fax));
            // Booleans are sent as "1" or "0".
            multipartContent.addPart("facebook", new StringBody(user.isFacebook ? "1" : "0"));
            multipartContent.addPart("linkedin", new StringBody(user.isLinkedIn ? "1" : "0"));

            multipartContent.addPart("company", new StringBody(user.company));
            multipartContent.addPart("title", new StringBody(user.title));
            multipartContent.addPart("summary", new StringBody(user.summary));
            multipartContent.addPart("skills", new StringBody(user.skill));
            multipartContent.addPart("connections", new StringBody(user.connections));
            multipartContent.addPart("address", new StringBody(user.address));
            multipartContent.addPart("website", new StringBody(user.website));

            // Only N registrations send rotate; F and L requests leave the field out entirely.
            if (registerType.equals("N")) {
                multipartContent.addPart("rotate", new StringBody(rotate + ""));
            }

            if (user.isFacebook) {      // tell server this is registered from Facebook
                multipartContent.addPart("link_facebook", new StringBody(user.link_facebook));
            } else if (user.isLinkedIn) {
                multipartContent.addPart("link_linkedin", new StringBody(user.link_linkedin));
            }
            // Must come after the last addPart and before execute, because the progress callback
            // divides by totalSize.
            totalSize = multipartContent.getContentLength();

            httpPost.setEntity(multipartContent);
            HttpResponse response = httpClient.execute(httpPost, localContext);
            // The body text is returned whatever the HTTP status, so a non-JSON error page reaches
            // the JSON parser.
            return EntityUtils.toString(response.getEntity());

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception while building or sending the request ends here. onPostExecute recognises
        // this exact string and reports it without parsing.
        return "Sorry internal problem";

    }

    /**
     * Dispatches on the reply's status, calls the listener directly, and always returns an empty
     * string. getString throws JSONException when a key it reads is missing, for example a failed
     * reply without error, or an email clash without registerType. onPostExecute turns that into
     * the json_parsing_error message.
     */
    private String extractJsonResponse(String response) throws JSONException {
        L.e("Register::" + response);

        JSONObject jObject;

        jObject = new JSONObject(response);

        if (jObject.getString("status").equalsIgnoreCase("success")) {
            onLogin(jObject);
        } else if (jObject.getString("status").equalsIgnoreCase("update success")) {
            onLoginWithSync(jObject.getString("status"));

        } else if (jObject.getString("status").equalsIgnoreCase("failed")) {
            // An email clash counts as a login when the server's registerType equals this task's
            // and the listener is one of the two activity types. Otherwise the listener gets a
            // message built from the server's type.
            if (jObject.getString("error").equalsIgnoreCase("Email Already Registered")) {
                if (jObject.getString("registerType").equalsIgnoreCase(registerType)) {
                    // The listener object is the calling activity itself, so its class decides
                    // whether a same-type clash logs in.
                    if (callback instanceof RegisterLinkedInActivity) {
                        onLogin(jObject);
                    } else if (callback instanceof SignInActivity) {
                        onLogin(jObject);
                    } else {
                        String err = "Email Already Registered ";
                        if (jObject.getString("registerType").equalsIgnoreCase("L")) {
                            err += " with Facebook please try to login with LinkedIn account.";
                        } else if (jObject.getString("registerType").equalsIgnoreCase("F")) {
                            err += " with Facebook please try to login with Facebook account.";
                        } else if (jObject.getString("registerType").equalsIgnoreCase("N")) {
                        }
                        callback.onFailure(err);
                    }
                } else if (jObject.has("registerType")) {

                    String err = "Email Already Registered ";
                    if (jObject.getString("registerType").equalsIgnoreCase("L")) {
                        err += " using Sign In with LinkedIn try to login with LinkedIn";
                    } else if (jObject.getString("registerType").equalsIgnoreCase("F")) {
                        err += " using Sign In with Facebook try to login with Facebook SignIn";
                    } else if (jObject.getString("registerType").equalsIgnoreCase("N")) {
                    }
                    callback.onFailure(err);
                }

            } else if (jObject.has("error")) {
                callback.onFailure(jObject.getString("error"));
            } else {
                callback.onFailure("Sorry internal problem");
            }

        } else {
            callback.onFailure("Sorry internal problem");
        }

        return "";
    }

    /**
     * username comes from the local user object, while user_id, profile_id (stored as MYBUCA_ID)
     * and email come from the reply. commit writes synchronously, so the values are saved before
     * onLoginWith runs. onLoginWith gets true only when the reply has a non-empty buca_id.
     */
    private void onLogin(JSONObject data) throws JSONException {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("user_id", data.getString("user_id"));
        editor.putString("username", user.username);
        editor.putString("MYBUCA_ID", data.getString("profile_id"));
        editor.putString("email", data.getString("email"));
        if (data.has("buca_id")) {
            editor.putString("buca_id", data.getString("buca_id"));

            // The same reply value is stored under both keys.
            editor.putString("default_buca_id", data.getString("buca_id"));
            editor.commit();
            callback.onLoginWith(!data.getString("buca_id").equals(""));
        } else {
            editor.commit();
            callback.onLoginWith(false);
        }
    }

    private void onLoginWithSync(String data) {
        callback.onLoginWithSync(data);
    }

    /**
     * Dismisses the dialog, then handles the result. The fixed error string from doInBackground is
     * passed to onFailure as it is. A parse error or a missing key becomes the localized
     * json_parsing_error text.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (pDialog != null) {
            pDialog.dismiss();
        }
        pDialog = null;

        if (result != null) {
            try {
                if (result.equalsIgnoreCase("Sorry internal problem")) {
                    callback.onFailure(result);
                } else {
                    String err = extractJsonResponse(result);
                    if (!err.isEmpty()) {
                        callback.onFailure(err);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                String msg = context.getString(R.string.json_parsing_error);
                callback.onFailure(msg);
            }
        } else {
            callback.onFailure("Internal error");
        }
    }

}
