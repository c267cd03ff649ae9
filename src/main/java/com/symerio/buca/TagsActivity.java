/*
 * Shows the user's tags with their contact counts in a list, loaded from a remote JSON service
 * each time the activity resumes, and lets a long press remove a tag after a confirmation dialog.
 * The custom action bar has two buttons that prepare a slide-out and open side screens; the left
 * menu returns an item index that onActivityResult maps to another screen. Both network calls
 * follow the same path: clear the shared list, fetch on an AsyncTask, parse a JSON array into a
 * task-local list, then copy it into the adapter's list on the main thread. Any error text is
 * shown as a toast instead.
 */
package com.symerio.buca;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telveto.android.slideout.SlideoutActivity;
import com.symerio.buca.adapters.TagsListAdapter;
import com.symerio.buca.model.Tags;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsActivity extends Activity{
	private final String TAG = "TagsActivity";
	private ActionBar actionBar;
	private LayoutInflater inflater;
	private TextView actionTitle;
	private SharedPreferences pref;
	private ListView listView;
	private TagsListAdapter adapter;
	/**
	 * Backing list shared with the adapter; it is cleared and refilled only from main-thread code
	 * (onResume, the dialog button and onPostExecute), never from doInBackground.
	 */
	private List<Tags> list;
	/**
	 * Request code for the left menu, matched again in onActivityResult.
	 */
	private static final int LEFT_PANEL_MENU = 0;
	private ProgressBar pBar;
	private boolean isTablet = false;

	public TagsActivity() {
		// Created in the constructor so it already exists when onCreate wraps it in the adapter.
		list = new ArrayList<Tags>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tags);
		this.pref = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		isTablet = CompatibilityUtil.isTablet(getContext());

		// Phones are locked to portrait; tablets may rotate.
		if (isTablet == false) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		inflater = getLayoutInflater();
		View actionView = inflater.inflate(R.layout.actionbar2, null);
		this.actionTitle = (TextView) actionView.findViewById(R.id.title);
		this.actionTitle.setText(R.string.tags);
		actionView.findViewById(R.id.left_menu).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Captures a 50 dp slide-out before the left menu opens with no
						// transition; the menu is started for a result so its chosen item comes
						// back to onActivityResult.
						slideoutPrepare(50, 1);
						Intent intent = new Intent(getContext(),
								LeftMenuActivity.class);
						startActivityForResult(intent, LEFT_PANEL_MENU);
						overridePendingTransition(0, 0);

					}
				});
		actionView.findViewById(R.id.right_menu).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The right button opens its screen with plain startActivity, so nothing
						// is returned here.
						slideoutPrepare(50, 2);
						Intent intent = new Intent(getContext(),LocalBucasActivity.class);	
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
				});
		this.actionBar = getActionBar();
		this.actionBar.setDisplayShowCustomEnabled(true);
		this.actionBar.setCustomView(actionView, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		this.actionBar.setDisplayShowHomeEnabled(false);
		this.actionBar.setDisplayShowTitleEnabled(false);
		this.listView = (ListView) findViewById(R.id.listview);
		this.pBar = (ProgressBar) findViewById(R.id.pBar);
		this.listView.setDivider(getResources().getDrawable( R.drawable.green_divider));
		this.adapter = new TagsListAdapter(getContext(),R.layout.tag_list_item, this.list);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int i,long arg3) {
				// Taps on tags with a zero count are ignored; otherwise the tag id and name travel
				// as extras.
				if(list.get(i).count > 0){
					Intent intent = new Intent(getContext(),TagsContactListActivity.class);
					intent.putExtra("tag_id",list.get(i).tagId);
					intent.putExtra("tag_name", list.get(i).tagName);
					startActivity(intent);
				}
			}
		});

		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,final int i, long id) {
				// the first tag cannot be deleted
				if(i != 0){
					showDeleteTagDialog(list.get(i).tagId);

				}
				// Returning true consumes the long press, so the row's click handler does not also
				// fire.
				return true;
			}
		});

	}

	/**
	 * "Yes" starts moveContactToNoTags for this tag id; "No" only dismisses the dialog.
	 */
	private void showDeleteTagDialog(final String tagId) {
		new AlertDialog.Builder(getContext())
		.setTitle("Delete Tag")
		.setMessage(getString(R.string.delete_tags))
		.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						moveContactToNoTags(tagId);
					}
				})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {

					}
				})
				.setIcon(R.drawable.ic_dialog_alert_exit).show();

	}

	private void deleteTag() {


	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the counts are refetched after returning from a tag's contact
		// list.
		getTagsList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case LEFT_PANEL_MENU:
			if(resultCode == RESULT_OK){
				// A missing "item_index" extra reads as 0, which opens Settings.
				int index = data.getExtras().getInt("item_index");
				Intent intent = new Intent();

				// Flags ask Android to bring an existing instance of the target forward rather
				// than stack a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
				// Indexes 4 and anything above 6 match no case, so nothing is started for them.
				switch(index){
				case 0:
					intent.setClass(getContext(), SettingsActivity.class);
					startActivity(intent);
					break;
				case 1:
					intent.setClass(getContext(), PremiumFeaturesActivity.class);
					startActivity(intent);
					break;
				case 2:
					// A stored length of 1, or no stored value, opens the tab screen; any other
					// length opens the profile list.
					if(pref.getInt("mybuca_length", 1) == 1){
						intent.setClass(getContext(), BucaMainTabActivity.class);
					}else{
						intent.setClass(getContext(), MyBucaProfileListActivity.class);
					}
					startActivity(intent);
					break;
				case 3:
					intent.setClass(getContext(), TickerBoardActivity.class);
					startActivity(intent);
					break;
				case 5:
					intent.setClass(getContext(), PendingActivity.class);
					startActivity(intent);
					break;
				case 6:
					intent.setClass(getContext(), InvitedListActivity.class);
					startActivity(intent);
					break;
				}
			}
			break;
		}

	}
	/**
	 * Empties the list at once so the screen shows only the progress bar while the request runs.
	 * The remove_tags response is parsed in the same format as the tag list and replaces it, so
	 * the screen shows the server's updated tags.
	 */
	private void moveContactToNoTags(final String tagId){
		list.clear();
		this.adapter.notifyDataSetChanged();
		this.listView.invalidate();
		new AsyncTask<Void, Void, String>(){
			private List<Tags> _list = new ArrayList<Tags>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pBar.setVisibility(View.VISIBLE);
				
			}
			@Override
			protected String doInBackground(Void... params) {
				String result="";
				HttpRequests request = new HttpRequests();
				try {
					// The stored email is URL-encoded and becomes empty if none is saved.
					String ulr = "https://api.tagservice.example/jsonService/index.php?action=remove_tags&email=" + URLEncoder.encode(pref.getString("email", ""), "UTF-8") + "&tag_id="+tagId;
					request.httpGetRequest(ulr);
					// On success result is "", because extractJson always returns an empty
					// message; only the catch blocks set error text.
					result = extractJson(request.getContent());  

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = getContext().getString(R.string.client_protocol_error);

				} catch (IOException e) {
					e.printStackTrace();
					result = "Error";

				} catch(JSONException e){
					e.printStackTrace();
					result = getContext().getString(R.string.json_parsing_error);
				}

				return result;
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				pBar.setVisibility(View.GONE);
				// A non-empty parse replaces the visible list. Otherwise any error text is
				// toasted. A response of "[]" leaves the list empty with no toast.
				if(_list.size() >0){
					list.clear();
					list.addAll(_list);
					adapter.notifyDataSetChanged();
				}else{
					if(!result.equals("")){
						Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
					}
				}

			}
			// Each object needs "total", "tag_id" and "tag_name". A missing key throws
			// JSONException, but objects parsed before it stay in _list. So with two good entries
			// before a bad one, onPostExecute shows those two and no toast.
			private String extractJson(String content) throws JSONException {
				String msg="";
				JSONArray jArr = new JSONArray(content);
				for(int i =0;i<jArr.length();i++){
					JSONObject json = jArr.getJSONObject(i);
					Tags t = new Tags();
					t.count = json.getInt("total");
					t.tagId = json.getString("tag_id");
					t.tagName = json.getString("tag_name");
					_list.add(t);
				}
				return msg;
			}
		}.execute();

	}
	/**
	 * Same fetch, parse and swap sequence as moveContactToNoTags, but calls the
	 * count_contact_tagwise action without a tag id.
	 */
	private void getTagsList(){
		this.list.clear();
		this.adapter.notifyDataSetChanged();
		this.listView.invalidate();
		new AsyncTask<Void, Void, String>(){
			private List<Tags> _list = new ArrayList<Tags>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pBar.setVisibility(View.VISIBLE);
			}
			@Override
			protected String doInBackground(Void... params) {
				String result="";
				HttpRequests request = new HttpRequests();
				try {
					String ulr = "https://api.tagservice.example/jsonService/index.php?action=count_contact_tagwise&email=" + URLEncoder.encode(pref.getString("email", ""), "UTF-8");
					request.httpGetRequest(ulr);
					result = extractJson(request.getContent());  

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = getContext().getString(R.string.client_protocol_error);

				} catch (IOException e) {
					e.printStackTrace();
					result = "Error";

				} catch(JSONException e){
					e.printStackTrace();
					result = getContext().getString(R.string.json_parsing_error);
				}

				return result;
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				pBar.setVisibility(View.GONE);
				// If the fetch fails or returns no tags, the list stays empty because it was
				// cleared before the task started.
				if(_list.size() >0){
					list.clear();
					list.addAll(_list);
					adapter.notifyDataSetChanged();
				}else{
					if(!result.equals("")){
						Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
					}
				}

			}
			private String extractJson(String content) throws JSONException {
				String msg="";
				JSONArray jArr = new JSONArray(content);
				for(int i =0;i<jArr.length();i++){
					JSONObject json = jArr.getJSONObject(i);
					Tags t = new Tags();
					t.count = json.getInt("total");
					t.tagId = json.getString("tag_id");
					t.tagName = json.getString("tag_name");
					_list.add(t);

				}
				return msg;
			}
		}.execute();

	}

	/**
	 * Converts width from dp to pixels for the current screen, e.g. 50 dp at density 2.0 gives 100
	 * px. It then hands that size and the gravity to SlideoutActivity for the
	 * activity_tags_container view.
	 */
	protected void slideoutPrepare(int width, int gravity) {
		int	slideoutSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
		SlideoutActivity.prepare(getContext(), R.id.activity_tags_container, slideoutSize, gravity);

	}
	/**
	 * Returns the activity itself, so the anonymous listeners and tasks can pass it wherever a
	 * Context is needed.
	 */
	private TagsActivity getContext(){
		return this;
	}

}
