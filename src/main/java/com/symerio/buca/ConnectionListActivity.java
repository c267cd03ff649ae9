/*
 * Builds a checkable list of contacts from an "id:name" string in the launching intent, then sends
 * the selected ones a message through the LinkedIn API client. The send button gathers the IDs of
 * selected entries into con_ids. If a verifier and request token are already held, it starts
 * RetrieveAccessTokenTask directly; otherwise it opens Linkedin_OAuth_Login, whose answer comes
 * back through onNewIntent or onActivityResult and starts the same task. The task exchanges the
 * token for a client only once per activity (isLogin), reuses that client on later sends, and
 * reports the outcome in a dialog.
 */
package com.symerio.buca;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.enumeration.ProfileField;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInApiConsumer;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.symerio.buca.adapters.ConnectionAdapter;
import com.symerio.buca.model.Connections;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.Config;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class ConnectionListActivity extends Activity {

	private boolean isTablet = false;
	private ActionBar actionBar;
	private LayoutInflater inflater;
	/**
	 * The adapter is built over this same list object, and the send handler reads each entry's
	 * isSelect flag from it, so selection state lives in these entries.
	 */
	private List<Connections> connectionList = new ArrayList<Connections>();

	private static final int LINKEDIN_LOGIN = 1234;

	/**
	 * liToken and oauth_verifier together decide whether sending can skip the login screen;
	 * onNewIntent sets both, while onActivityResult sets only liToken.
	 */
	private LinkedInRequestToken liToken;
	private LinkedInApiClient client;

	private ProgressDialog pDialog;
	private String oauth_verifier;
	/**
	 * Set only after a token exchange succeeds, so a failed exchange is retried on the next send.
	 */
	private boolean isLogin;
	private List<String> con_ids = new ArrayList<String>();
	/**
	 * Changed only through updateSelectAll; while it is zero the send button shows a prompt
	 * instead of sending.
	 */
	private int selectCounter = 0;
	private boolean isAll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connections);

		// Example: "12:Ann,34:Bob" yields two entries, with IDs "12" and "34" and names "Ann" and
		// "Bob"; an element with no colon, or a colon at index 0, is skipped because ind must be
		// greater than 0.
		Bundle extra = getIntent().getExtras();
		if (extra != null && extra.containsKey("connections")) {
			String conn = extra.getString("connections");
			if (conn.contains(",")) {
				String[] conns = conn.split(",");
				for (String s : conns) {
					Connections connection = new Connections();
					int ind = s.indexOf(":");
					if (ind > 0) {
						String id = s.substring(0, ind);
						String con = s.substring(ind + 1, s.length());
						connection.ID = id;
						connection.name = con;

						connectionList.add(connection);
					}
				}
			} else if (!conn.equals("")) {
				Connections connection = new Connections();
				String[] connSplit = conn.split(":");
				connection.ID = connSplit[0];
				connection.name = connSplit[1];

				connectionList.add(connection);
			}
		}

		isTablet = CompatibilityUtil.isTablet(getContext());
		// Phones are locked to portrait, while tablets keep free rotation.
		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		inflater = getLayoutInflater();
		View actionView = inflater.inflate(R.layout.actionbar2, null);
		TextView title = (TextView) actionView.findViewById(R.id.title);
		title.setText("Connections List");
		View leftMenu = actionView.findViewById(R.id.left_menu);
		leftMenu.setVisibility(View.GONE);
		View back = actionView.findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		View rightMenu = actionView.findViewById(R.id.right_menu);
		rightMenu.setVisibility(View.GONE);
		View sendBtn = actionView.findViewById(R.id.send);
		sendBtn.setVisibility(View.VISIBLE);
		sendBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectCounter != 0) {
					// con_ids is rebuilt from scratch on each press, so contacts deselected since
					// an earlier send are not carried over.
					con_ids.clear();
					for (Connections con : connectionList) {
						if (con.isSelect) {
							con_ids.add(con.ID);
						}
					}

					// Both values come from an earlier login, so the token exchange can run
					// without showing the login screen again.
					if (oauth_verifier != null && liToken != null) {
						new RetrieveAccessTokenTask()
								.execute(new String[] { oauth_verifier });
					} else {
						Intent intent = new Intent(getContext(),
								Linkedin_OAuth_Login.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("send_msg", true);
						startActivity(intent);
					}
				} else {
					showMsg(getString(R.string.select_atleast_one_contact));
				}
			}
		});
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionView, new ActionBar.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		final ConnectionAdapter adapter = new ConnectionAdapter(getContext(),
				android.R.layout.simple_list_item_multiple_choice,
				connectionList);
		ListView lv = (ListView) findViewById(R.id.listview);
		lv.setAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case LINKEDIN_LOGIN: {
			if (data != null) {
				Bundle extra = data.getExtras();
				if (extra != null) {
					// This local variable shadows the field, so the verifier reaches only this
					// task; a later send still goes through the login screen unless onNewIntent
					// has stored one.
					String oauth_verifier = extra.getString("oauth_verifier");
					liToken = (LinkedInRequestToken) extra.get("token");
					new RetrieveAccessTokenTask()
							.execute(new String[] { oauth_verifier });
				}
			}
		}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Bundle extra = intent.getExtras();
		if (extra != null) {
			// Both values are kept in fields so that later sends can go straight to
			// RetrieveAccessTokenTask.
			oauth_verifier = extra.getString("oauth_verifier");
			liToken = (LinkedInRequestToken) extra.get("token");
			new RetrieveAccessTokenTask()
					.execute(new String[] { oauth_verifier });
		}
	}

	private class RetrieveAccessTokenTask extends
			AsyncTask<String, Void, Void> {

		private LinkedInOAuthServiceImpl oauthservice;
		private boolean isSent;

		public RetrieveAccessTokenTask() {
			// The dialog is shown when the task is constructed on the UI thread, before execute,
			// and is held in the activity's shared pDialog field, which onPostExecute dismisses.
			pDialog = ProgressDialog.show(getContext(), "",
					"Retreiving Access token...");
		}

		@Override
		protected Void doInBackground(String... params) {
			String oauth_verifier = params[0];
			publishProgress();

			try {
				// The exchange runs only while isLogin is false; later tasks reuse client and only
				// send.
				if (!isLogin) {
					final LinkedInApiClientFactory factory = LinkedInApiClientFactory
							.newInstance(Config.LINKEDIN_CONSUMER_KEY,
									Config.LINKEDIN_CONSUMER_SECRET);
					LinkedInApiConsumer apiConsumer = new LinkedInApiConsumer(
							Config.LINKEDIN_CONSUMER_KEY,
							Config.LINKEDIN_CONSUMER_SECRET);
					oauthservice = new LinkedInOAuthServiceImpl(apiConsumer);
					LinkedInAccessToken accessToken = oauthservice
							.getOAuthAccessToken(liToken, oauth_verifier);
					client = factory.createLinkedInApiClient(accessToken);
					isLogin = true;
				}

				client.getProfileForCurrentUser(EnumSet
						.allOf(ProfileField.class));
				// The message goes to every ID in con_ids; isSent becomes true only if the token
				// exchange, the profile call and the send all return without an exception.
				client.sendMessage(con_ids, "BUCA Invitation",
						getString(R.string.share_app_msg));
				isSent = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pDialog != null)
				pDialog.dismiss();
			pDialog = null;
			showMsg(getString(isSent ? R.string.linkedin_msg_send_msg : R.string.linkedin_msg_not_sent));
		}
	}

	protected void showMsg(String string) {
		new AlertDialog.Builder(getContext()).setMessage(string)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	private ConnectionListActivity getContext() {
		return ConnectionListActivity.this;
	}

	/**
	 * This is the only way selection state reaches the activity; the send button checks only
	 * whether counter is nonzero.
	 */
	public void updateSelectAll(boolean isAll, int counter) {
		this.isAll = isAll;
		this.selectCounter = counter;
	}
}
