/*
 * Lists events for either the signed-in user or one contact, fetched from a JSON web service.
 * onCreate sets isMydata by comparing the passed user's ID with the stored "user_id", builds the
 * action bar, and binds EventListAdapter to the list field. onResume reloads every time through an
 * AsyncTask that clears the visible list, fetches and parses into its own list, then swaps the
 * result in on the UI thread. An event added through AddEventActivity is appended locally on
 * return; the reload in the following onResume then replaces the list with the server's copy.
 */
package com.symerio.buca;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.symerio.buca.adapters.EventListAdapter;
import com.symerio.buca.model.UserEvents;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsListActivity extends Activity {

	private static final int ADD_EVENT = 654321;
	private boolean isTablet = false;
	private SharedPreferences pref;
	private ActionBar actionBar;
	private LayoutInflater inflater;
	private List<UserEvents> list = new ArrayList<UserEvents>();
	private String numbers = "";
	private Users user = new Users();
	private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
	private EventListAdapter adapter;
	private ListView listView;
	/**
	 * Picks which query the loader sends and whether the add button is shown.
	 */
	private boolean isMydata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_list);

		pref = PreferenceManager.getDefaultSharedPreferences(getContext());

		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			user = extra.getParcelable("user");
			// Without extras, isMydata stays false and user keeps its default new Users(), whose
			// ID then goes into the contact query.
			if (user.ID.equals(pref.getString("user_id", "")))
				isMydata = true;
			else
				isMydata = false;
		}

		isTablet = CompatibilityUtil.isTablet(getContext());
		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		inflater = getLayoutInflater();
		View actionView = inflater.inflate(R.layout.actionbar2, null);
		TextView title = (TextView) actionView.findViewById(R.id.title);
		title.setText("Events");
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
		View addBtn = actionView.findViewById(R.id.add);
		// The add button is made visible only for a contact's events; otherwise it keeps the
		// layout's visibility, and the listener is attached in both cases.
		if (!isMydata)
			addBtn.setVisibility(View.VISIBLE);

		addBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AddEventActivity.class);
				intent.putExtra("user", user);
				// The new event comes back through onActivityResult under ADD_EVENT.
				startActivityForResult(intent, ADD_EVENT);
			}
		});
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionView, new ActionBar.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		listView = (ListView) findViewById(R.id.listview);
		adapter = new EventListAdapter(getContext(), R.layout.event_item, list);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getAllEvents();
	}

	private void getAllEvents() {
		new AsyncTask<Void, Void, String>() {
			ProgressDialog pDialog;
			// Filled off the UI thread and copied into the adapter's list only in onPostExecute,
			// so the adapter's list is changed only on the UI thread.
			List<UserEvents> _list = new ArrayList<UserEvents>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "",
						"Fetching event list");
				// Clearing here shows an empty list while loading, which is why onPostExecute
				// needs no notify for an empty result.
				list.clear();
				adapter.notifyDataSetChanged();
			}

			@Override
			protected String doInBackground(Void... params) {
				StringBuilder sb = new StringBuilder(
						"http://www.events-service.example/jsonService/index.php");
				// Own events are looked up by the stored email and a contact's events by the
				// contact ID, both URL-encoded.
				if (isMydata) {
					sb.append("?action=get_user_event").append("&email=")
							.append(URLEncoder.encode(pref.getString("email", "")));
				} else {
					sb.append("?action=get_single_contact_event")
							.append("&contact_id=").append(URLEncoder.encode(user.ID));
				}
				String url = sb.toString();
				// An empty result means success; any other string is shown as a toast in
				// onPostExecute.
				String msg = "Error";
				String content;
				HttpRequests request = new HttpRequests();
				try {
					request.httpGetRequest(url);
					content = request.getContent();
					msg = extractJson(content);
				} catch (JSONException e) {
					e.printStackTrace();
					msg = getContext().getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					msg = getContext().getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					msg = "Error";
				}
				return msg;
			}

			// A response that contains "status" anywhere is read as an error object, and its
			// "error" field is returned; anything else must be a JSON array of events. Note that
			// "contact_name" is stored in each event's email field.
			private String extractJson(String content) throws JSONException {
				String error = "";

				if (!content.contains("status")) {
					JSONArray jarr = new JSONArray(content);
					JSONObject json;
					for (int i = 0; i < jarr.length(); i++) {
						json = jarr.getJSONObject(i);
						UserEvents events = new UserEvents();
						events._ID = json.getString("contact_event_id");
						events.title = json.getString("title");
						events.description = json.getString("description");
						events.date = json.getString("event_date");
						events.email = json.getString("contact_name");

						_list.add(events);
					}
				} else {
					JSONObject json = new JSONObject(content);
					error = json.getString("error");
				}
				return error;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null)
					pDialog.dismiss();
				// a load that overlapped this one leaves its rows here too; this one's result replaces them
				list.clear();
				list.addAll(_list);

				// An empty result needs no notify here, because onPreExecute already cleared the
				// list and notified the adapter.
				if (list.size() > 0) {
					adapter.notifyDataSetChanged();
				}

				// The result is empty only on success, so a toast appears only for a server or
				// parsing error.
				if (!result.equals(""))
					Toast.makeText(getContext(), result, Toast.LENGTH_LONG)
							.show();
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ADD_EVENT:
			if (resultCode == RESULT_OK) {
				// Requires RESULT_OK with an "events" extra holding a serialized UserEvents; the
				// event is appended without a server round trip.
				UserEvents event = (UserEvents) data.getExtras().getSerializable(
						"events");
				list.add(event);
				adapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}

	private EventsListActivity getContext() {
		return EventsListActivity.this;
	}
}
