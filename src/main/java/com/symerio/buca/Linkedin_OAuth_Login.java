/*
 * Gets a request token in an AsyncTask and then shows the authorization page in a WebView built in
 * code. The WebView client catches navigation to the callback scheme and passes it to onCallback,
 * which either forwards the verifier and token or finishes with a toast. liToken is set on the
 * worker thread before the page loads, so it is ready by the time the callback arrives.
 */
package com.symerio.buca;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.code.linkedinapi.client.oauth.LinkedInApiConsumer;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.symerio.buca.util.Config;

/**
 * LinkedIn authorization. It asks LinkedIn for a request token and shows its authorization page;
 * when LinkedIn calls the callback back, it hands the callback's oauth_verifier with the token
 * ("oauth_verifier", "token") to RegisterLinkedInActivity, or, when started with "send_msg", back
 * to ConnectionListActivity.
 */
public class Linkedin_OAuth_Login extends Activity {

	private static final String CALLBACK_URL = "buca-linkedin://callback";

	/**
	 * Read from the "send_msg" extra; it selects the screen that onCallback starts.
	 */
	private boolean sendMsg = false;
	private LinkedInRequestToken liToken;
	private ProgressDialog pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendMsg = getIntent().getBooleanExtra("send_msg", false);
		final WebView page = new WebView(getContext());
		page.getSettings().setJavaScriptEnabled(true);
		page.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Other URLs load in the WebView itself. Returning true for the callback keeps the
				// WebView from trying to load that scheme.
				if (!url.startsWith(CALLBACK_URL))
					return false;
				onCallback(url);
				return true;
			}
		});
		setContentView(page);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					LinkedInApiConsumer apiConsumer = new LinkedInApiConsumer(Config.LINKEDIN_CONSUMER_KEY, Config.LINKEDIN_CONSUMER_SECRET);
					// The token is kept because onCallback sends it to the next screen together
					// with the verifier.
					liToken = new LinkedInOAuthServiceImpl(apiConsumer).getOAuthRequestToken(CALLBACK_URL);
					return liToken.getAuthorizationUrl();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String url) {
				super.onPostExecute(url);
				if (pDialog != null)
					pDialog.dismiss();
				pDialog = null;
				if (url == null)
					onCallback(null);
				else
					page.loadUrl(url);
			}
		}.execute();
	}

	/**
	 * Handles the callback URL: with a verifier the next screen takes over, otherwise the
	 * authorization was refused and the screen closes.
	 */
	private void onCallback(String url) {
		String verifier = null;
		if (url != null && url.startsWith(CALLBACK_URL)) {
			verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
		}
		if (verifier == null) {
			Toast.makeText(getContext(), R.string.linkedin_login_failed, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		Intent intent = new Intent();
		if (sendMsg) {
			intent.setClass(getContext(), ConnectionListActivity.class);
			// CLEAR_TOP together with SINGLE_TOP returns to an existing ConnectionListActivity and
			// delivers this intent to it instead of creating a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else {
			intent.setClass(getContext(), RegisterLinkedInActivity.class);
		}
		intent.putExtra("oauth_verifier", verifier);
		// The token is sent as an intent extra, so LinkedInRequestToken has to be Serializable or
		// Parcelable.
		intent.putExtra("token", liToken);
		startActivity(intent);
		// Either way, this screen leaves the back stack once the next one is started.
		finish();
	}

	private Linkedin_OAuth_Login getContext() {
		return this;
	}
}
