/*
 * Shows the signed-in user's pending invitations from a JSON web service and lets the user accept
 * or decline them all at once. onCreate and onNewIntent reset the GCM counter and start
 * InvitedRequest, which fetches in the background and then refills the list behind the adapter.
 * Accept-all first runs fetchBucaProfiles to collect non-pending profiles into bprofileList; one
 * profile is accepted straight away, while other counts go through promptProfileSelect, and both
 * paths set bProfileID before onAccepting sends it. Every task reports success as an empty string,
 * and any other string is shown as an error; a successful accept or decline re-fetches the list.
 */
package com.symerio.buca;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telveto.android.slideout.SlideoutActivity;
import com.symerio.buca.adapters.InviteListAdapter;
import com.symerio.buca.model.Invitation;
import com.symerio.buca.model.MyBProfile;
import com.symerio.buca.util.BUCAUtil;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitedListActivity extends Activity {
	private static final String TAG = InvitedListActivity.class.getSimpleName();
	/**
	 * Supplies the "email" sent with every request and "mybuca_length", which picks the MY BUCA
	 * screen in onActivityResult.
	 */
	private SharedPreferences pref;
	private LayoutInflater inflater;
	private ActionBar actionBar;
	/**
	 * isActivityResult is set when the left menu is opened and is only cleared again in onResume.
	 */
	private boolean isTablet = false, isActivityResult;
	/**
	 * The same instance backs the adapter, and it is only changed in InvitedRequest's onPreExecute
	 * and onPostExecute, which run on the UI thread.
	 */
	private List<Invitation> list = new ArrayList<Invitation>();
	private InviteListAdapter adapter;
	private View acceptAllBtn, declineAllBtn;
	/**
	 * bProfileID is sent as receiver_profile_id by onAccepting; bProfile holds dialog labels where
	 * entry i describes bprofileList entry i.
	 */
	private String bProfileID, bProfile[];
	/**
	 * Used only by onAccepting's task; InvitedRequest and fetchBucaProfiles declare their own
	 * pDialog fields that hide this one.
	 */
	private ProgressDialog pDialog;
	/**
	 * Cleared in fetchBucaProfiles' onPreExecute, filled by its background extractJson, and
	 * indexed by both the label array and the selection dialog.
	 */
	private List<MyBProfile> bprofileList = new ArrayList<MyBProfile>();
	
	/**
	 * Request code for LeftMenuActivity, matched again in onActivityResult to route the chosen
	 * menu item.
	 */
	private static final int
		LEFT_PANEL_MENU = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitation);
		
		// reset new invitation count
		GcmIntentService.counter = 0;
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		isTablet = CompatibilityUtil.isTablet(this);
	    
		// Phones are locked to portrait, while tablets keep free rotation.
		if (!isTablet)
		   setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		inflater = getLayoutInflater();

        
        // invoke custom actionbar
		TextView txtTitle;
		// Inflated with no parent because setCustomView below supplies MATCH_PARENT layout params.
		View actionView = inflater.inflate(R.layout.actionbar2, null);
		txtTitle = ((TextView) actionView.findViewById(R.id.title));
		txtTitle.setText(getString(R.string.pending_invitation));
		actionView.findViewById(R.id.left_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isActivityResult=true;
				// A 50dp margin with mode 1 opens the left slideout, and the right button uses
				// mode 2.
				slideoutPrepare(50, 1);
				Intent intent = new Intent(getContext(), LeftMenuActivity.class);
				// Started for a result so the chosen menu index comes back through
				// onActivityResult.
				startActivityForResult(intent, LEFT_PANEL_MENU);
				overridePendingTransition(0, 0);
			}
		});
		actionView.findViewById(R.id.right_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				slideoutPrepare(50, 2);
				Intent intent = new Intent(getContext(), LocalBucasActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});
		
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionView, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		// cover up the icon and title
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		
		ListView listview = (ListView)findViewById(R.id.listview);
		// The adapter wraps the list field itself, so every change to that list needs
		// notifyDataSetChanged to be drawn.
		adapter = new InviteListAdapter(getContext(), R.layout.invite_item, list);
		listview.setAdapter(adapter);
		acceptAllBtn = findViewById(R.id.accept_all_btn);
		acceptAllBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Accept-all does not call onAccepting directly, because a receiving profile must
				// be chosen first.
				fetchBucaProfiles();
				
			}
		});
		
		declineAllBtn = findViewById(R.id.decline_all_btn);
		declineAllBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Declining skips the profile fetch and sends is_accept=0 with whatever bProfileID
				// currently holds.
				onAccepting(false);
    			
			}
		});
		getInvitedRequestList();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// reset new invitation count
		GcmIntentService.counter = 0;
		// refresh invitation list
		getInvitedRequestList();
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// The flag is only reset here and is not read anywhere else in this class.
		if (isActivityResult) {
			isActivityResult = false;
		}
		
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case LEFT_PANEL_MENU:
			
			if (resultCode == RESULT_OK) {
				// On RESULT_OK the returned intent is expected to carry an "item_index" extra.
				int index = data.getExtras().getInt("item_index");
				// receive index
				Intent intent = new Intent();
				// These flags let an existing instance of the target activity be brought to the
				// front instead of a new one being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				switch(index) {
				case 0:
					// SETTINGS
					intent.setClass(getContext(), SettingsActivity.class);
					startActivity(intent);
					break;
				case 1:
					// PREMIUM FEATURES
					intent.setClass(getContext(), PremiumFeaturesActivity.class);
					startActivity(intent);
					break;
				// mybuca_length defaults to 1 when it is absent, so a missing preference also
				// opens BucaMainTabActivity, and any other stored value opens the profile list.
				case 2:
					// MY BUCA
					if (pref.getInt("mybuca_length", 1) == 1)
						intent.setClass(getContext(), BucaMainTabActivity.class);
					else
						intent.setClass(getContext(), MyBucaProfileListActivity.class);
					startActivity(intent);
					break;
				case 3:
					// TICKER BOARD
					intent.setClass(getContext(), TickerBoardActivity.class);
					startActivity(intent);
					break;
				case 4:
					// CHECK USER TAGS
					intent.setClass(getContext(), TagsActivity.class);
					startActivity(intent);
					break;
				case 5:
					// PENDING INVITES
					intent.setClass(getContext(), PendingActivity.class);
					startActivity(intent);
					break;
				}
			}
			break;
		}
	}
	/**
	 * Prepare the SlideoutActivity.
	 * Set left/right menus and width
	 * @param margin right margin
	 * @param mode slide direction
	 */
	protected void slideoutPrepare(int margin, int mode) {
        // Converts the dp margin to pixels; for example, 50dp at a display density of 2.0 gives
        // 100 px.
        int width = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, margin, getResources().getDisplayMetrics());
        // R.id.activity_invitation names the root view of this screen, which the slideout works
        // from.
        SlideoutActivity.prepare(getContext(), R.id.activity_invitation, width, mode);
	}
	public void getInvitedRequestList() {
		InvitedRequest iRequest = new InvitedRequest();
		// A new task is created on every call because an AsyncTask instance can only be executed
		// once.
		iRequest.execute();
	}
	private InvitedListActivity getContext() {
		return this;
	}
	
	protected void onAccepting(final boolean isAccept) {
		new AsyncTask<Void, Void, String>(){
			protected void onPreExecute() {
				super.onPreExecute();
				
				// Kept in the field so that onPostExecute can dismiss it after the request ends.
				pDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.please_wait));
			}
			@Override
			protected String doInBackground(Void... params) {
				String resultText="";

				StringBuilder sb = new StringBuilder();
				sb.append("https://www.buca.example/jsonService/index.php");
				sb.append("?action=accept_user_invitation");
				// The email is URI-encoded, while bProfileID is appended as it stands.
				sb.append("&email=" + Uri.encode(pref.getString("email", "")));
				sb.append("&is_accept=" + (isAccept? "1" : "0"));
				
				sb.append("&receiver_profile_id=" + bProfileID);
				
				HttpRequests request = new HttpRequests();
				try {
					request.httpGetRequest(sb.toString());
					String content = request.getContent();
					// A literal "null" body counts as success, because resultText stays empty.
					if (content.equals("null")) {
						
						
					} else {
						JSONObject json = new JSONObject(content);
						// Status "success" leaves the empty string, "failed" returns the server's
						// error text, and any other status becomes "Invalid response".
						if (json.getString("status").equals("success")) {
							
							
						} else if (json.getString("status").equals("failed")) {
							resultText = json.getString("error");	// display error
							
						} else
							resultText = "Invalid response"; 
					}
					
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// Each exception type is turned into a user-facing message string, so
					// onPostExecute only ever receives text.
					resultText = getContext().getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					resultText = "Error";
				} catch (JSONException e) {
					e.printStackTrace();
					resultText = getContext().getString(R.string.json_parsing_error);
				}
				
				return resultText;
			}
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null) pDialog.dismiss();
				pDialog = null;
				
				// An empty result means success: the toast text is chosen by isAccept and the list
				// is then re-fetched.
				if (result.equals("")) {	// success
					String msg = getContext().getString(R.string.invitation_accepted_msg);
					if (!isAccept)
						msg = getContext().getResources().getString(R.string.invitation_declined_msg);
					Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
					// refresh invitation list
					getInvitedRequestList();
				} else {	// error
					Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
				}
			}

		}.execute();
	}
	/**
	 * Parses invitations into its private _list in the background and copies them into the shared
	 * list only in onPostExecute, so the adapter's data is never touched off the UI thread.
	 */
	private class InvitedRequest extends AsyncTask<Void, Void, String> {
		private List<Invitation> _list;
		/**
		 * Hides the outer pDialog, so this task only dismisses its own dialog.
		 */
		private ProgressDialog pDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog= ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
			
			// Clears the shown entries at the start so that stale invitations disappear while the
			// fetch runs.
			list.clear();
			adapter.notifyDataSetChanged();
			_list = new ArrayList<Invitation>();
		}
		@Override
		protected String doInBackground(Void... params) {
			String resultText;
			
			String BASE_URL = "https://www.buca.example/jsonService/index.php?action=pending_user_invitation&email=";
			String email = pref.getString("email", "");
			String url = BASE_URL + Uri.encode(email);
			
			HttpRequests request = new HttpRequests();
			try {
				request.httpGetRequest(url);
				// extractJson fills _list and returns either an empty string or the "No pending
				// invitations" marker.
				resultText = extractJson(request.getContent());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				resultText = getContext().getString(R.string.client_protocol_error);
			} catch (IOException e) {
				e.printStackTrace();
				resultText = "Error";
			} catch (JSONException e) {
				e.printStackTrace();
				resultText = getContext().getString(R.string.json_parsing_error);
			}
			
			
			return resultText;
		}
		
		private String extractJson(String content) throws JSONException {
			// A literal "null" body maps to a marker string, which onPostExecute compares to show
			// the dialog instead of a toast.
			if (content.equals("null"))
				return "No pending invitations";
			JSONArray jArr = new JSONArray(content);
			
			// Every object must carry all eight keys, or getString throws JSONException; entries
			// added before that point stay in _list, and since onPostExecute checks _list first,
			// they are still shown and the error is not toasted.
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject json = jArr.getJSONObject(i);
				Invitation invite = new Invitation();
				invite.sender_bucaID = json.getString("sender_buca_id");
				invite.sender_email = json.getString("sender_email");
				invite.inviteId = json.getString("invitation_id");
				invite.myuserID = json.getString("receiver_user_id");
				invite.sender_name = json.getString("sender_name");
				invite.sender_note = json.getString("sender_note");
				invite.sender_userID = json.getString("sender_user_id");
				invite.sender_profileID = json.getString("sender_profile_id");
				
				_list.add(invite);
			}
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute (result);
			
			if (pDialog != null) pDialog.dismiss();
			pDialog = null;
			
			// invisible both the accept and decline button
			acceptAllBtn.setVisibility(View.GONE);
			declineAllBtn.setVisibility(View.GONE);
			
			if (_list.size() > 0) {
				// show both the accept and decline button only for several invitations
				if (_list.size() > 1) {
					acceptAllBtn.setVisibility(View.VISIBLE);
					declineAllBtn.setVisibility(View.VISIBLE);
				}
				
				list.clear();
				for(Invitation invite : _list) {
					list.add(invite);
				}
				adapter.notifyDataSetChanged();
			} else {
				// With an empty list, the marker opens the dialog, other non-empty text is
				// toasted, and an empty array with "" shows nothing.
				if (result.equals("No pending invitations"))
					showAlertDialog();
				else if (!result.equals(""))
					Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
			}
		}
		
	}
	/**
	 * Shows an information-only dialog whose Ok button just closes it.
	 */
	private void showAlertDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Sorry").setMessage("No pending invitations")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		adb.show();
	}
	/**
	 * Retrieve a list of BUCA profiles so the owner can select which he/she wishes to accept this invitation
	 */
	private void fetchBucaProfiles() {
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog pDialog;
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", "Fetching MYBUCAS profile list...");
				// Cleared on the UI thread before the background parse appends to it.
				bprofileList.clear();
			}
			@Override
			protected String doInBackground(Void... params) {
				String resultText;
				
				String BASE_URL = "https://www.buca.example/jsonService/index.php?action=get_bucaprofileplan&email=" + Uri.encode(pref.getString("email", ""));
				HttpRequests request = new HttpRequests();
				try {
					request.httpGetRequest(BASE_URL);
					resultText = extractJson(request.getContent());
					
				} catch (JSONException e) {
					e.printStackTrace();
					resultText = getContext().getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					resultText = getContext().getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					resultText = "Error";
				}
				
				return resultText;
			}
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null) pDialog.dismiss();
				pDialog = null;
				
				if (result != null) {
					if (result.equals("")) {
						// Each label reads name (totalContact/contacts); for example, a profile
						// "Home" with 3 and 10 gives "Home (3/10)".
						bProfile = new String[bprofileList.size()];
						for (int i=0; i<bprofileList.size(); i++) {
							MyBProfile mbp = bprofileList.get(i);
							bProfile[i] = mbp.name +" (" + mbp.totalContact +"/"+ mbp.contacts +")";
						}
						// Exactly one profile is accepted directly; any other count, including
						// zero, opens the selection dialog, which has no items when the list is
						// empty.
						if (bprofileList.size() == 1) {
							// get new profile_id and proceed to accept invite
							bProfileID = bprofileList.get(0)._ID;
							onAccepting(true);
						} else
							promptProfileSelect();
					} else
						Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(getContext(), "Sorry have some problem", Toast.LENGTH_SHORT).show();
			}
			private String extractJson(String content) throws JSONException {
				// There is no "null" check here: new JSONArray throws on a body that does not
				// start with '[', which yields the JSON parsing error message.
				JSONArray jsonArr = new JSONArray(content);
				MyBProfile mbp;
				for (int i=0; i<jsonArr.length(); i++) {
					JSONObject json = jsonArr.getJSONObject(i);
					mbp = BUCAUtil.myBUCAJsonToObject(json);
					// Pending profiles are skipped, so positions in bprofileList count only
					// non-pending profiles.
					if (!mbp.isPending)	// not display pending profile
						bprofileList.add(mbp);
				}
				
				return "";
			}
			
		}.execute();
	}
	protected void promptProfileSelect() {
		AlertDialog menuDialog = new AlertDialog.Builder(getContext())
		.setTitle("Select MyBUCA Profile")
		.setItems(bProfile, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// which indexes bprofileList directly, because bProfile was built from it in the
				// same order.
				bProfileID = bprofileList.get(which)._ID;
				onAccepting(true);
			}
		})
		.create();
		menuDialog.show();
	}
}
