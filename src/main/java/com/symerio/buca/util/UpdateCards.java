/*
 * Resubmits a contact's front and back card images by multipart POST and passes the server's new
 * card paths to the listener. doInBackground uploads only images given as local paths and adds
 * rotation flags. It reduces the JSON reply to "success", the server's error text, "invalid
 * response" or "Error". On success it also stores the returned paths in fields. onPostExecute
 * reads those fields on the UI thread after dismissing the dialog; AsyncTask runs it only after
 * doInBackground returns, so they are set by then.
 */
package com.symerio.buca.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.symerio.buca.listeners.OnResubmitCard;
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

public class UpdateCards extends AsyncTask<HttpResponse, Integer, String> {

    private ProgressDialog pDialog;
    private Context context;

    private String action = "";
    private Users user;
    private OnResubmitCard callback;
    /**
     * These two fields are filled only on a success reply, then passed to onSubmitted.
     */
    private String frontPath = "";
    private String backPath = "";
    private boolean isRotateFront = false;
    private boolean isRotateBack = false;

    public UpdateCards(Context context, String action, Users user, OnResubmitCard listener, boolean isRotateFront, boolean isRotateBack) {

        this.action = action;
        this.context = context;
        this.user = user;
        callback = listener;
        this.isRotateBack = isRotateBack;
        this.isRotateFront = isRotateFront;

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

            // A path that starts with http is a remote URL and is not sent. Only non-empty local
            // paths are uploaded.
            if (!user.front_card.equals("") && !user.front_card.startsWith("http")) {
                multipartContent.addPart("front_card", new FileBody(new File(user.front_card)));
            }

            if (!user.back_card.equals("") && !user.back_card.startsWith("http")) {
                multipartContent.addPart("back_card", new FileBody(new File(user.back_card)));
            }

            multipartContent.addPart("contact_id", new StringBody(user.ID));

            // Each side sends its orientation field, with the value P, only when its flag is set;
            // otherwise the field is left out.
            if (isRotateFront) {
                multipartContent.addPart("ort_front", new StringBody("P"));
            }

            if (isRotateBack) {
                multipartContent.addPart("ort_back", new StringBody("P"));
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
     * A success reply must carry both front_card and back_card; otherwise getString throws and the
     * task returns Error. A failed reply returns its error text. Anything else, including a
     * missing status, returns invalid response.
     */
    private String extractJsonResponse(String serverResponse) throws JSONException {
        JSONObject jObject = new JSONObject(serverResponse);
        if (jObject.has("status")) {
            if (jObject.getString("status").equalsIgnoreCase("success")) {
                frontPath = jObject.getString("front_card");
                backPath = jObject.getString("back_card");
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
            // Only the exact lowercase "success" from extractJsonResponse counts as success. Every
            // other string, including a server error text, goes to onFailed.
            if (result.equals("success")) {
                callback.onSubmitted(frontPath, backPath);
            } else {
                callback.onFailed(result);
            }
        } else {
            callback.onFailed(result);
        }
    }

}
