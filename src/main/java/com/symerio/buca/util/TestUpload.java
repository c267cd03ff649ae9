/*
 * Uploads one image file as the user_image part of a multipart POST to the given URL in the
 * background, with a progress dialog shown while it runs. The reply body, or null after any
 * exception, reaches onPostExecute. That method only dismisses the dialog, so the caller gets no
 * result from this class.
 */
package com.symerio.buca.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class TestUpload extends AsyncTask<HttpResponse, Integer, String> {

    private String urlStr;
    private Context context;
    private String imagePath;

    private ProgressDialog pDialog;

    public TestUpload(Context context, String urlServer, String imagePath) {
        super();
        this.context = context;
        urlStr = urlServer;
        this.imagePath = imagePath;
    }

    @Override
    protected void onPreExecute() {
        pDialog = ProgressDialog.show(context, "", "Creating your account please wait...");
    }

    @Override
    protected String doInBackground(HttpResponse... args) {

        HttpClient httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(urlStr);

        try {
            // The listener does nothing, so no progress is published during the upload.
            CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
                @Override
                public void transferred(long num) {
                }
            });

            multipartContent.addPart("user_image", new FileBody(new File(imagePath)));

            httpPost.setEntity(multipartContent);
            HttpResponse response = httpClient.execute(httpPost, localContext);
            // Any exception, whether from reading the file or from the network, is printed and
            // gives a null result.
            return EntityUtils.toString(response.getEntity());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (pDialog != null) {
            pDialog.dismiss();
        }
        pDialog = null;
    }
}
