/*
 * Builds a screen whose four buttons all call onRequest with a request type. onRequest reads the
 * three text fields on the UI thread, then an AsyncTask sends the matching HttpRequests call and
 * parses the JSON reply on a worker thread. The reply is reduced to one string, empty on success,
 * which onPostExecute turns into a dialog message. A successful promotion check stores the
 * server's code id in codeID, and later profile and full purchases send it along. The check must
 * therefore come before the purchase for the code to be sent.
 */
package com.symerio.buca;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Premium features: buy a new MyBUCA profile, buy and update the active one, or buy the full
 * premium pack, optionally with a promotion code checked first. Every purchase is the server's
 * to grant: the screen sends the request and shows the server's answer. A granted purchase
 * returns RESULT_OK, so that the caller reloads its profiles.
 */
public class PremiumFeaturesActivity extends Activity {

	/**
	 * Request kinds passed to onRequest. The switch in doInBackground matches the first three and
	 * sends any other value, here APPLY_PROMO, as a promotion check.
	 */
	private static final int BUY_PROFILE = 0;
	private static final int BUY_UPDATE_PROFILE = 1;
	private static final int FULL_PURCHASE = 2;
	private static final int APPLY_PROMO = 3;

	private SharedPreferences pref;
	private boolean isTablet = false;
	private EditText profileName, bucaId, promoCode;
	/** Id of the promotion code that the server accepted; 0 when none. */
	private int codeID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_premium_features);
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());

		isTablet = CompatibilityUtil.isTablet(getContext());
		// Phones are held in portrait; tablets may rotate.
		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		LayoutInflater inflater = getLayoutInflater();
		// A custom action bar view replaces the title and home icon: only the back arrow is shown,
		// and it acts as the system back key.
		View view = inflater.inflate(R.layout.actionbar2, null);
		((TextView) view.findViewById(R.id.title)).setText(R.string.premium_title);
		view.findViewById(R.id.left_menu).setVisibility(View.GONE);
		view.findViewById(R.id.right_menu).setVisibility(View.GONE);
		View backView = view.findViewById(R.id.back);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		profileName = (EditText) findViewById(R.id.profile_name);
		bucaId = (EditText) findViewById(R.id.buca_id);
		promoCode = (EditText) findViewById(R.id.promo_code);

		findViewById(R.id.apply_promo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRequest(APPLY_PROMO);
			}
		});
		findViewById(R.id.buy_profile).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRequest(BUY_PROFILE);
			}
		});
		findViewById(R.id.buy_update_profile).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRequest(BUY_UPDATE_PROFILE);
			}
		});
		findViewById(R.id.full_purchase).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRequest(FULL_PURCHASE);
			}
		});
	}

	/**
	 * Sends one of the purchase requests, or the promotion code check, and shows the answer.
	 */
	private void onRequest(final int type) {
		// Inputs are read here, on the UI thread, and captured as finals because doInBackground
		// runs on a worker thread and must not touch the views.
		final String name = profileName.getText().toString().trim();
		final String id = bucaId.getText().toString().trim();
		final String code = promoCode.getText().toString().trim();

		new AsyncTask<Void, Void, String>() {
			ProgressDialog pDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				HttpRequests request = new HttpRequests();
				String email = pref.getString("email", "");
				try {
					switch (type) {
						case BUY_PROFILE:
							request.onBUCAProfileBuy(email, name, id, codeID);
							break;
						case BUY_UPDATE_PROFILE:
							// The profile update sends the stored MYBUCA_ID and no codeID, so a
							// promotion code is never passed with it.
							request.onBUCAProfileBuyUpdate(email, pref.getString("MYBUCA_ID", ""), name, id);
							break;
						case FULL_PURCHASE:
							request.onFullPurchase(email, id, name, codeID);
							break;
						default:
							request.onPromoApply(code);
							break;
					}
					return extractJson(request.getContent());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					return getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					return "Error";
				} catch (JSONException e) {
					e.printStackTrace();
					return getString(R.string.json_parsing_error);
				}
			}

			// An empty result means success; otherwise the server's error is shown.
			private String extractJson(String content) throws JSONException {
				// A reply that is not JSON, or lacks the status or error key it needs, throws
				// JSONException, which doInBackground turns into the parsing error message.
				JSONObject json = new JSONObject(content);
				if (!json.getString("status").equalsIgnoreCase("success")) {
					return json.getString("error");
				}
				if (type == APPLY_PROMO) {
					// Written on the worker thread, and kept for every later request of this
					// activity instance. For example, a promo accepted with code_id 7 followed by
					// BUY_PROFILE sends 7.
					codeID = json.getInt("code_id");
				}
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The progress dialog is closed whatever the result was.
				if (pDialog != null)
					pDialog.dismiss();
				pDialog = null;

				// An empty result counts as success. A promotion check only reports the code as
				// applied, while a purchase also sets RESULT_OK, which stays set even if later
				// requests fail.
				if (result.equals("")) {
					if (type == APPLY_PROMO) {
						result = getString(R.string.premium_promo_applied);
					} else {
						setResult(RESULT_OK);
						result = getString(R.string.premium_purchase_done);
					}
				}
				showMsg(result);
			}
		}.execute();
	}

	/**
	 * Shows one message with a single OK button that only closes the dialog.
	 */
	protected void showMsg(String message) {
		new AlertDialog.Builder(getContext()).setMessage(message)
		.setPositiveButton(android.R.string.ok, null).create().show();
	}

	/**
	 * Returns the activity itself, so calls inside the anonymous classes get the outer instance as
	 * the Context.
	 */
	private PremiumFeaturesActivity getContext() {
		return this;
	}
}
