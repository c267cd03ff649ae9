/*
 * Loads, in one background task, the users near the device's last known location and the user's
 * non-pending profiles, and fills two lists from them. The shared lists nearUsers and profiles are
 * refilled only on the UI thread in onPostExecute, and their items carry the selection flags the
 * user sets through the adapters. onShare builds comma-separated id lists from the selected users,
 * checks that a profile is chosen and posts the share. On success the receivers are marked shared,
 * so a later share skips them.
 */
package com.symerio.buca;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.telveto.android.slideout.SlideoutActivity;
import com.symerio.buca.adapters.MyBucaProfileListAdapter2;
import com.symerio.buca.adapters.NearUsersAdapter;
import com.symerio.buca.model.MyBProfile;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.BUCAUtil;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The right slide-out panel of "local BUCAs": the users near by who share their profiles. The user
 * picks some of them and one of his own profiles, and shares that profile with them; they find it
 * among their invitations.
 */
public class LocalBucasActivity extends SlideoutActivity {

	private SharedPreferences pref;
	private ProgressDialog pDialog;
	/**
	 * The activity owns both lists and hands them to the adapters, so they are only cleared and
	 * refilled, never replaced.
	 */
	private List<Users> nearUsers = new ArrayList<Users>();
	private List<MyBProfile> profiles = new ArrayList<MyBProfile>();
	private NearUsersAdapter usersAdapter;
	private MyBucaProfileListAdapter2 profilesAdapter;
	private EditText noteView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The layout is inflated into the slide-out's placeholder rather than set with
		// setContentView.
		getLayoutInflater().inflate(R.layout.activity_local_bucas, (ViewGroup) findViewById(R.id.slideout_placeholder));

		usersAdapter = new NearUsersAdapter(getContext(), R.layout.simple_item, nearUsers);
		ListView usersView = (ListView) findViewById(R.id.near_users);
		usersView.setAdapter(usersAdapter);
		// The no_near_users view is shown while the list is empty.
		usersView.setEmptyView(findViewById(R.id.no_near_users));
		profilesAdapter = new MyBucaProfileListAdapter2(getContext(), R.layout.simple_item, profiles);
		((ListView) findViewById(R.id.my_profiles)).setAdapter(profilesAdapter);
		noteView = (EditText) findViewById(R.id.note);

		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onShare();
			}
		});

		fetchNearUsers();
	}

	/**
	 * The device's last known latitude and longitude; empty when none is known.
	 */
	private String[] lastLocation() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Enabled providers are tried in the order returned, and the first one with a known
		// location wins.
		for (String provider : lm.getProviders(true)) {
			Location location = lm.getLastKnownLocation(provider);
			if (location != null) {
				return new String[] { String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()) };
			}
		}
		// With no known location, both values are empty strings and are sent as they are.
		return new String[] { "", "" };
	}

	private void fetchNearUsers() {
		final String[] latLng = lastLocation();

		new AsyncTask<Void, Void, String>() {
			// Results are gathered in the task's own lists and copied over only on success, so a
			// failed load leaves the shown lists unchanged.
			private List<Users> users = new ArrayList<Users>();
			private List<MyBProfile> mine = new ArrayList<MyBProfile>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				HttpRequests request = new HttpRequests();
				try {
					// The email is URL-encoded because it goes into a query string; the
					// coordinates go in as plain decimal strings.
					String email = URLEncoder.encode(pref.getString("email", ""), "UTF-8");
					request.httpGetRequest("http://api.contacts.example/jsonService/index.php?action=get_near_users&email=" + email
							+ "&latitude=" + latLng[0] + "&longitude=" + latLng[1]);
					// Both replies must be JSON arrays. A parse error in either fails the whole
					// load, and nothing from either reply is shown.
					JSONArray jsonArr = new JSONArray(request.getContent());
					for (int i = 0; i < jsonArr.length(); i++) {
						users.add(BUCAUtil.jsonUserToUsers(jsonArr.getJSONObject(i)));
					}

					request.httpGetRequest("http://api.contacts.example/jsonService/index.php?action=get_bucaprofileplan&email=" + email);
					jsonArr = new JSONArray(request.getContent());
					for (int i = 0; i < jsonArr.length(); i++) {
						MyBProfile mbp = BUCAUtil.myBUCAJsonToObject(jsonArr.getJSONObject(i));
						// Pending profiles are left out so they cannot be chosen for sharing.
						if (!mbp.isPending) {
							mine.add(mbp);
						}
					}
					return "";
				} catch (JSONException e) {
					e.printStackTrace();
					return getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					return getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					return "Error";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null)
					pDialog.dismiss();
				pDialog = null;

				// An empty string means success; anything else is a message shown as a toast.
				if (result.equals("")) {
					nearUsers.clear();
					nearUsers.addAll(users);
					usersAdapter.notifyDataSetChanged();
					profiles.clear();
					profiles.addAll(mine);
					profilesAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * Shares the chosen profile with the chosen users near by (share_user_details).
	 */
	private void onShare() {
		final List<Users> receivers = new ArrayList<Users>();
		String ids = "", profileIds = "";
		for (Users user : nearUsers) {
			// Users already shared with are skipped even if still selected. For example, selected
			// users 7 (profile 3) and 9 (profile 5) give ids "7,9" and profileIds "3,5", in the
			// same order.
			if (user.isSelected && !user.isShared) {
				receivers.add(user);
				ids += (ids.equals("") ? "" : ",") + user.ID;
				profileIds += (profileIds.equals("") ? "" : ",") + user.profile_id;
			}
		}
		MyBProfile profile = null;
		for (MyBProfile mbp : profiles) {
			// If several profiles are selected, the last one in the list is used.
			if (mbp.isSelected) {
				profile = mbp;
			}
		}
		// Nothing is sent without both a receiver and a profile, and the message says which one is
		// missing.
		if (receivers.isEmpty()) {
			showMsg(getString(R.string.please_select_contact));
			return;
		}
		if (profile == null) {
			showMsg(getString(R.string.local_bucas_select_profile));
			return;
		}

		final String userIds = ids, receiverPIds = profileIds, senderPId = profile._ID;
		final String note = noteView.getText().toString().trim();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				HttpRequests request = new HttpRequests();
				try {
					request.onSharing(pref.getString("email", ""), note, userIds, pref.getString("buca_id", ""), senderPId, receiverPIds);
					JSONObject json = new JSONObject(request.getContent());
					// On a status other than success, the server's "error" text becomes the
					// message. If that field is missing, getString throws and the parsing message
					// is shown instead.
					return json.getString("status").equalsIgnoreCase("success") ? "" : json.getString("error");
				} catch (JSONException e) {
					e.printStackTrace();
					return getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					return getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					return "Error";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null)
					pDialog.dismiss();
				pDialog = null;

				// Receivers are marked only after success, so a failed share leaves them selected
				// for another try.
				if (result.equals("")) {
					for (Users user : receivers) {
						user.isSelected = false;
						user.isShared = true;
					}
					usersAdapter.notifyDataSetChanged();
					result = getString(R.string.local_bucas_shared);
				}
				// Every outcome, success or failure, ends in this one dialog.
				showMsg(result);
			}
		}.execute();
	}

	protected void showMsg(String message) {
		new AlertDialog.Builder(getContext()).setMessage(message)
		.setPositiveButton(android.R.string.ok, null).create().show();
	}

	private LocalBucasActivity getContext() {
		return this;
	}
}
