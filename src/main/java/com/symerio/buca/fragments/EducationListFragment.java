/*
 * Lists the education entries of a user or contact, fetched from a JSON service when the
 * fragment's activity is created. The user_id and email arguments are compared with the stored
 * signed-in values to choose the own-profile or the contact endpoint. Tapping an entry opens
 * AddEducationActivity, and its result either appends a new entry or updates the one with the same
 * _ID. Edits are also reported to WorkEducationListActivity.
 */
package com.symerio.buca.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.symerio.buca.AddEducationActivity;
import com.symerio.buca.R;
import com.symerio.buca.WorkEducationListActivity;
import com.symerio.buca.adapters.EducationListAdapter;
import com.symerio.buca.model.EducationDetails;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EducationListFragment extends ListFragment {

	private static final int EDUCATION = 5411;
	/**
	 * Backing list shared with the adapter. Every change must be followed by notifyDataSetChanged
	 * for the list view to show it.
	 */
	private ArrayList<EducationDetails> list = new ArrayList<EducationDetails>();
	private EducationListAdapter adapter;
	private SharedPreferences pref;
	private String user_id = "";
	private String email="";

	public EducationListFragment() {
	}

	/**
	 * user_id and email are read back in onActivityCreated to decide which endpoint to use and
	 * what to pass to the editor.
	 */
	public static EducationListFragment getInstance(
			ArrayList<EducationDetails> list, String user_id, String email) {
		EducationListFragment f = new EducationListFragment();
		Bundle extra = new Bundle();
		extra.putParcelableArrayList("education", list);
		extra.putString("user_id", user_id);
		extra.putString("email", email);
		f.setArguments(extra);
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (getArguments() != null) {
			user_id = getArguments().getString("user_id");
			email=getArguments().getString("email");
		}
		// The adapter is set up before onFetchEducation runs, so it exists when the fetched
		// entries are added.
		adapter = new EducationListAdapter(getActivity(),
				R.layout.education_list_item, list);
		setListAdapter(adapter);
		ListView listView=getListView();
		
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long position) {
				Intent intent = new Intent(getActivity(),
						AddEducationActivity.class);
				// The editor gets the tapped entry together with the owner's id and email, so it
				// knows whose record it changes.
				intent.putExtra("education", list.get(index));
				intent.putExtra("user_id", user_id);
				intent.putExtra("email", email);
				startActivityForResult(intent, EDUCATION);

			}
		});
		onFetchEducation();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case EDUCATION:
			if (resultCode == Activity.RESULT_OK) {
				Bundle extra = data.getExtras();
				EducationDetails d = extra
						.getParcelable("education");
				// Only the presence of the "isNew" key matters, not its value. Otherwise the entry
				// with the same _ID is overwritten field by field. An unmatched _ID changes
				// nothing, and new entries are not reported to the host.
				if (extra.containsKey("isNew")) {
					list.add(d);
					adapter.notifyDataSetChanged();
				} else {
					for (EducationDetails details : list) {
						if (!details._ID.equals(d._ID)) {
							continue;
						}
						details.degree = d.degree;
						details.fieldStudy = d.fieldStudy;
						details.endYear = d.endYear;
						details.name = d.name;
						details.startYear = d.startYear;
						details.summary = d.summary;
						adapter.notifyDataSetChanged();
						((WorkEducationListActivity) getActivity())
								.updateEducationList(d);
						break;
					}
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Lets the host append an entry directly, for example one created elsewhere.
	 */
	public void addNew(EducationDetails d) {
		list.add(d);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fetches entries in the background into a private _list and then appends them to list,
	 * keeping any entries already shown.
	 */
	private void onFetchEducation() {
		// Kept for the task, which may end after the fragment has left its activity.
		final Activity activity = getActivity();
		new AsyncTask<Void, Void, String>() {
			private ArrayList<EducationDetails> _list;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				_list = new ArrayList<EducationDetails>();
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				boolean isMyData=false;
				// Same ownership rule as the edit screen: both the stored id (default "-1") and
				// the stored email must match.
				if(user_id.equals(pref.getString("user_id", "-1")) && email.equals(pref.getString("email", "")))
				{
					isMyData=true;
				}else{
					isMyData=false;
				}
				String url = "";
				if(isMyData)
				{
					// The own-profile request sends the URL-encoded stored email and MYBUCA_ID;
					// the contact request sends only user_id, unencoded.
					url = "http://www.contacts-service.example/jsonService/index.php?action=get_user_education&email="+Uri.encode(pref.getString("email",""))+"&profile_id="+pref.getString("MYBUCA_ID", "");
				}else{
					url = "http://www.contacts-service.example/jsonService/index.php?action=get_contact_education&contact_id="+ user_id;
				}
				HttpRequests request = new HttpRequests();
				try {
					request.httpGetRequest(url);
					result = extractJson(request.getContent());

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = activity.getString(
							R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					result = "Error";
				} catch (JSONException e) {
					e.printStackTrace();
					result = activity.getString(R.string.json_parsing_error);
				}
				return result;

			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// If nothing was parsed, an empty result means the reply was an empty array, which
				// shows "No records"; any other result is an error message. For example, a reply
				// of "[]" leaves _list empty and result "", so "No records" appears.
				if (_list.size() > 0) {
					for (EducationDetails details : _list) {
						list.add(details);
					}
					adapter.notifyDataSetChanged();
				} else {
					if(result.equals(""))
					{
						Toast.makeText(activity, "No records", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
					}
					
				}
			}

			// Every field is read with getString, so one missing key throws and stops parsing.
			// Entries added to _list before the bad one are still shown. The return value is
			// always "".
			private String extractJson(String content) throws JSONException {
				String result = "";
				JSONArray jarr = new JSONArray(content);
				for (int i = 0; i < jarr.length(); i++) {
					JSONObject json = jarr.getJSONObject(i);
					EducationDetails details = new EducationDetails();
					details._ID = json.getString("education_id");
					details.degree = json.getString("degree");
					details.endYear = json.getString("year_of_study");
					details.startYear = json.getString("start_date_edu");
					details.name = json.getString("school_name");
					details.fieldStudy = json.getString("field_of_study");
					details.summary = json.getString("description_edu");
					_list.add(details);
				}
				return result;
			}

		}.execute();
	}
}
