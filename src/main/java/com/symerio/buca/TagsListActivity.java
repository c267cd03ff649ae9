/*
 * Shows the signed-in user's tags, lets the user add new ones, and hands the chosen tag back to
 * the calling activity. onCreate builds a custom action bar and calls getTagsList. That background
 * task parses the server's JSON array into the shared list and then binds a TagsListAdapter to it.
 * The add button opens addNewTagPrompt, which passes a non-empty name to onAddTag. onAddTag posts
 * the tag and, on success, appends it to the same list and refreshes the adapter. Tapping a row
 * sets the tag name and id as the result and finishes.
 */
package com.symerio.buca;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.symerio.buca.adapters.TagsListAdapter;
import com.symerio.buca.model.Tags;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsListActivity extends Activity {

	private ActionBar actionBar;
	private LayoutInflater inflater;
	private AlertDialog tagPrompt;
	EditText tagEdit;
	/**
	 * The one list behind the adapter: filled by getTagsList's parser, extended by onAddTag, and
	 * indexed by position in the item click handler.
	 */
	private List<Tags> list = new ArrayList<Tags>();
	/**
	 * Stays null until the first load's onPostExecute creates it, which is why onAddTag checks it
	 * before notifying.
	 */
	private TagsListAdapter adapter;
	private SharedPreferences pref;
	private boolean isTablet = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tags_contact_list);
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		isTablet = CompatibilityUtil.isTablet(getContext());
		// Phones are locked to portrait; tablets keep free rotation.
		if(!isTablet){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		inflater = this.getLayoutInflater();
		View v = inflater.inflate(R.layout.actionbar2, null);
		// Set title
		TextView title = (TextView)v.findViewById(R.id.title);
		title.setText("Tags");
		// Hide left menu button
		v.findViewById(R.id.left_menu).setVisibility(View.GONE);
		// Show back button
		View backButton = v.findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		// Hide right menu button
		v.findViewById(R.id.right_menu).setVisibility(View.GONE);
		// Show add button
		View addButton = v.findViewById(R.id.add);
		addButton.setVisibility(View.VISIBLE);
		addButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				addNewTagPrompt();
			}
		});
		actionBar = this.getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(v, new ActionBar.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// Fill tags
		getTagsList();
	}
	
	/**
	 * Builds the dialog and its EditText only on the first call and reuses them afterwards, so
	 * every later call just clears the text and shows it again.
	 */
	protected void addNewTagPrompt() {
		if(tagPrompt == null){
			tagEdit = new EditText(getContext());
			tagEdit.setSingleLine(true);
			
			LinearLayout ll = new LinearLayout(getContext());
			ll.setPadding(10, 10, 10, 10);
			android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.addView(tagEdit, lp);
			
			tagPrompt = new AlertDialog.Builder(getContext())
			.setTitle(getString(R.string.add_tag))
			.setView(ll)
			.setPositiveButton(getString(R.string.add), null)
			.setNegativeButton(android.R.string.cancel, null)
			.create();
			
			// The positive button gets its real listener here rather than through the builder.
			// AlertDialog's own button handler always dismisses, and this way an empty name keeps
			// the dialog open. getButton only returns the button once the dialog is shown, which
			// is why this is done in onShow.
			tagPrompt.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface dialog) {
					Button b = tagPrompt.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view) {
							String tag = tagEdit.getText().toString().trim();
							// Trimming makes whitespace-only input count as empty; the error is
							// shown and the dialog stays up.
							if(tag.isEmpty()){
								tagEdit.requestFocus();
								tagEdit.setError("Cannot create Tag with empty value");
							} else {
								// Hide soft keyboard
				                InputMethodManager imm = (InputMethodManager)getSystemService(
					                      Context.INPUT_METHOD_SERVICE);
				                // Hides the keyboard and closes the dialog, then sends the trimmed
				                // name to the server.
				                imm.hideSoftInputFromWindow(tagEdit.getWindowToken(), 0);
								tagPrompt.dismiss();
								// Create tag
								onAddTag(tag);
							}
						}
					});
				}
			});
		}
		// Set empty string
		tagEdit.setText("");
		tagPrompt.show();
	}

	/**
	 * Method to call server to create a new tag
	 * @param tag tag name
	 */
	protected void onAddTag(final String tag) {
		// Shows a progress dialog on the UI thread, sends the request in the background and
		// reports on the UI thread. An empty result string means success; any other string is an
		// error message.
		new AsyncTask<Void, Void, String>() {
			ProgressDialog pDialog;
			// Set only by extractJson on a "success" status; onPostExecute appends it when the
			// message is empty.
			Tags newTag;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String email = pref.getString("email", "");
				String errMsg = "";
				String url = "http://api.service.example/jsonService/index.php"
						+ "?action=add_tags&email="
						+ email + "&tag_name=" + tag;
				HttpRequests request = new HttpRequests();
				try {
					request.onNewTag(email, tag);
					errMsg = extractJson(request.getContent());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					errMsg = getContext().getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					// Each failure kind becomes the text of a toast: a protocol error and a JSON
					// error use string resources, any other IOException the plain "Error".
					errMsg = "Error";
				} catch (JSONException e) {
					e.printStackTrace();
					errMsg = getContext().getString(R.string.json_parsing_error);
				}
				return errMsg;
			}

			@Override
			protected void onPostExecute(String msg) {
				super.onPostExecute(msg);
				if(pDialog != null)
					pDialog.dismiss();
				// Make object null
				pDialog = null;
				// On success the new tag is appended locally with no reload from the server, and
				// the adapter is notified only if the list has been loaded.
				if(msg.equals("")){
					// Reload list
					list.add(newTag);
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
				}
			}
			
			// Examples: {"status":"SUCCESS","tag_id":"7"} gives newTag with id "7" and the typed
			// name, returning "". {"status":"failed","error":"x"} returns "x". "failed" without
			// "error", or any other status, returns the invalid-response text. A missing "status"
			// or "tag_id" makes getString throw JSONException.
			private String extractJson(String content) throws JSONException {
				String result = "";
				JSONObject json = new JSONObject(content);
				if(json.getString("status").equalsIgnoreCase("success")){
					Tags _tag = new Tags();
					_tag.tagId = json.getString("tag_id");
					_tag.tagName = tag;
					newTag = _tag;
				} else if(json.getString("status").equalsIgnoreCase("failed") && json.has("error")){
					result = json.getString("error");
				} else {
					result = "Invalid response from server";
				}
				return result;
			}
			
		}.execute();
	}
	
	/**
	 * Method to fill the list with the user's tags
	 */
	private void getTagsList() {
		new AsyncTask<Void, Void, String>() {
			ProgressDialog pDialog;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				String url = "http://api.service.example/jsonService/index.php"
						+ "?action=get_tags&email="
						+ Uri.encode(pref.getString("email", ""));
				HttpRequests request = new HttpRequests();
				String errMsg = "";
				try {
					request.httpGetRequest(url);
					errMsg = extractJson(request.getContent());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					errMsg = getContext().getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					errMsg = "Error";
				} catch (JSONException e) {
					e.printStackTrace();
					errMsg = getContext().getString(R.string.json_parsing_error);
				}
				return errMsg;
			}

			@Override
			protected void onPostExecute(String msg) {
				super.onPostExecute(msg);
				if(pDialog != null){
					pDialog.dismiss();
				}
				// Make object null
				pDialog = null;
				// The list is shown if the request fully succeeded or if any entries were parsed.
				// For example, in a 3-element array whose third item lacks tag_name, two tags are
				// appended before the JSONException. The list shows those two and the error toast
				// is skipped. An empty array gives an empty list and no toast.
				if(list.size() > 0 || msg.equals("")){
					adapter = new TagsListAdapter(getContext(), R.layout.simple_item_black, list);
					adapter.showCount(false);
					ListView listView = (ListView)findViewById(R.id.listview);
					listView.setAdapter(adapter);
					listView.setDivider(getResources().getDrawable(R.drawable.green_divider));
					listView.setOnItemClickListener(new OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Return tag name and tag id to parent activity
							Intent data = new Intent();
							// Returns the "tag" and "tag_id" extras under RESULT_OK to the
							// activity that started this one.
							data.putExtra("tag", list.get(position).tagName);
							data.putExtra("tag_id", list.get(position).tagId);
							setResult(RESULT_OK, data);
							finish();
						}
					});
				} else if(!msg.equals("")){
					Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
				}
			}
			
			private String extractJson(String content) throws JSONException {
				// Every element must carry "tag_id" and "tag_name" strings or the parse stops with
				// JSONException; a full parse always returns "".
				JSONArray jarr = new JSONArray(content);
				for(int i=0; i<jarr.length(); i++){
					JSONObject json = jarr.getJSONObject(i);
					Tags tag = new Tags();
					tag.tagId = json.getString("tag_id");
					tag.tagName = json.getString("tag_name");
					list.add(tag);
				}
				return "";
			}
		}.execute();
	}

	/**
	 * Returns the activity itself, so anonymous listeners and tasks can reach it where this would
	 * mean the inner instance.
	 */
	private TagsListActivity getContext(){
		return this;
	}
}
