/*
 * Shows the contacts filed under one tag and lets the user move selected contacts to another tag,
 * or to a new one. onCreate reads the tag from the launching intent, builds a custom action bar
 * and calls getContactList. getContactList fills two lists, names for display and full user
 * records, kept in the same order. A long-press selection records contact IDs in selectedIdMap.
 * Choosing change_tag joins those IDs and passes them through getTagList and showTagListDialog,
 * then to either assigningTag or showCreateTagDialog and onCreatingTag. A successful assignment
 * reloads the contacts.
 */
package com.symerio.buca;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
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
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.symerio.buca.model.Tags;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.BUCAUtil;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class display list of contacts of selected Tag. This class also handle tag management of contacts.
 * 
 */
public class TagsContactListActivity extends ListActivity implements AdapterView.OnItemClickListener
{
	/** get Name of activity for log and debug */
	private final String TAG = "TagsContactListActivity";

	/** get Shared Preference of application */
	private SharedPreferences pref;

	/** progress dialog */
	private ProgressDialog pDialog;

	/** Linear layout inflater */
	private LayoutInflater inflater;

	/** action bar */
	private ActionBar actionBar;

	/** contact list */
	private List<String> list = new ArrayList<String>();
	
	/**	user list */
	private List<Users> userList = new ArrayList<Users>();
	
	/** activity is running on tablet or phone */
	private boolean isTablet = false;

	/**
	 * Tag whose contacts are listed. onCreate replaces the default with the intent extra, and
	 * every reload sends it as the tag_id query parameter.
	 */
	private String tag_id = "-1";

	/**
	 * Row position of the contact last opened in ContactDetailsActivity, so onActivityResult knows
	 * which userList entry to replace. It stays -1 until a row is tapped.
	 */
	private int index = -1;

	/**
	 * Request code that pairs the detail screen launched in onItemClick with its result in
	 * onActivityResult.
	 */
	private static final int USER_VIEW = 123456;

	public static boolean isInEditMode = false;

	private ListView lv;
	
	private ArrayAdapter<String> adapter;
	
	/** list of tags created by user */
	private List<Tags> tagList = new ArrayList<Tags>();
	
	/**
	 * Maps list position to contact ID while the selection action mode is active. An unchecked row
	 * keeps its key with the marker "-99" instead of being removed, so whoever reads the map must
	 * skip that value. The map is cleared each time a new action mode starts.
	 */
	private HashMap<Integer, String> selectedIdMap = new HashMap<Integer, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tags_contact_list);
        
        pref = PreferenceManager.getDefaultSharedPreferences(getContext());

		lv = getListView();
		lv.setOnItemClickListener(this);
		// Modal multiple choice makes a long press start the ModeCallback action mode, while
		// ordinary taps still reach onItemClick.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		lv.setMultiChoiceModeListener(new ModeCallback());
		lv.setDivider(getResources().getDrawable(R.drawable.green_divider));

		// The launching intent must carry extras with string values "tag_id" and "tag_name". If
		// getExtras() returns null, this line throws.
		tag_id = getIntent().getExtras().getString("tag_id");
		String tagName = getIntent().getExtras().getString("tag_name");

		isTablet = CompatibilityUtil.isTablet(getContext());

		// Phones are locked to portrait, and tablets keep free rotation.
		if (!isTablet)
		{
			TagsContactListActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		inflater = getLayoutInflater();

		// A custom bar layout replaces the default title: it shows the tag name, and only the back
		// button is left visible.
		View view = inflater.inflate(R.layout.actionbar2, null);
		((TextView) view.findViewById(R.id.title)).setText(tagName);
		view.findViewById(R.id.left_menu).setVisibility(View.GONE);

		View back = view.findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The custom back button behaves exactly like the device back key.
				TagsContactListActivity.this.onBackPressed();
			}
		});

		view.findViewById(R.id.right_menu).setVisibility(View.GONE);

		view.findViewById(R.id.done).setVisibility(View.GONE);

		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		// The first load starts here. The only other reload happens after a tag assignment
		// succeeds.
		getContactList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case USER_VIEW:
				// The returned user replaces the record at the same position, so userList stays
				// aligned with the rows. Only userList changes; the name shown in list is left as
				// it was.
				if (resultCode == Activity.RESULT_OK && null != data)
				{
					Users user = data.getExtras().getParcelable("user");
					userList.remove(index);
					userList.add(index, user);	
				}
		}
	}

	private void getContactList()
	{
		// Both lists are emptied and the current adapter notified, so old rows disappear before
		// the new request finishes.
		list.clear();
		userList.clear();
		if (getListAdapter() != null)
			((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
		getListView().invalidate();

		new AsyncTask<Void, Void, String>()
		{
			ProgressDialog	pDialog;
			// Results are gathered into task-local lists on the background thread. They are copied
			// into the activity lists only in onPostExecute, on the UI thread.
			List<String>	_list		= new ArrayList<String>();
			List<Users>		_userList	= new ArrayList<Users>();

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", TagsContactListActivity.this.getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params)
			{
				// The email from preferences is URL-encoded; tag_id is appended as it is.
				String url = "http://www.tagservice.example/jsonService/index.php?action=get_contact_tagwise&tag_id=" + tag_id + "&email=" + Uri.encode(pref.getString("email", ""));
				HttpRequests request = new HttpRequests();
				String response = "";

				try
				{
					request.httpGetRequest(url);
					// extractJson returns "" on success, and every catch branch returns a message.
					// So result is "" exactly when the fetch and parse both worked.
					response = extractJson(request.getContent());
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
					response = getContext().getString(R.string.client_protocol_error);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					response = "Error";
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					response = getContext().getString(R.string.json_parsing_error);
				}
				return response;
			}

			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);

				if (pDialog != null)
					pDialog.dismiss();
				pDialog = null;
				list.addAll(_list);
				userList.addAll(_userList);

				// A toast appears only when nothing loaded and there is an error text. For
				// example, an IOException gives "Error". A successful empty array shows an empty
				// list with no message.
				if (list.size() <= 0 && !result.equals(""))
					Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();

				// A fresh adapter wraps list on every load, and the checked row layout shows the
				// multi-select check marks.
				setListAdapter(new ArrayAdapter<String>(TagsContactListActivity.this, android.R.layout.simple_list_item_checked, list));
			}

			// Expects a JSON array of objects, each with "name" plus whatever
			// BUCAUtil.jsonUserToUsers reads. Each object adds one entry to both lists, which
			// keeps them index-aligned.
			private String extractJson(String content) throws JSONException
			{
				JSONArray jsonArray = new JSONArray(content);

				for (int i = 0; i < jsonArray.length(); i++)
				{

					JSONObject json = jsonArray.getJSONObject(i);

					_list.add(json.getString("name"));
					_userList.add(BUCAUtil.jsonUserToUsers(json));					
				}

				return "";
			}

		}.execute();
	}

	/**
	 * Lets the anonymous task classes reach the activity as a Context without writing the
	 * qualified this.
	 */
	private TagsContactListActivity getContext()
	{
		return this;
	}

	/**
	 * Keeps the subtitle in step with the number of checked rows, records the selected contact
	 * IDs, and starts tag selection from the menu.
	 */
	private class ModeCallback implements ListView.MultiChoiceModeListener
	{

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// Each selection session starts with an empty map.
			selectedIdMap.clear();
			
			getMenuInflater().inflate(R.menu.list_select_menu, menu);
			mode.setTitle("Select Items");
			setSubtitle(mode);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			switch (item.getItemId())
			{
				case R.id.change_tag:
					// showSelectionDialog runs before finish, so it reads selectedIdMap while the
					// selection is still recorded. The map itself is cleared only when the next
					// action mode starts.
					showSelectionDialog();
					// Action picked, so close the CAB
					mode.finish();
					break;

				default:
					break;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
		{
			// getCheckedItemCount already includes the change being reported, so the subtitle
			// shows the new count.
			setSubtitle(mode);			
			
			// position indexes userList directly, because rows and userList share the same order.
			if(checked){
				// add item id
				selectedIdMap.put(position, userList.get(position).ID);							
			}
			else{
				// set "-99" for uncheck item
				selectedIdMap.put(position, "-99");
			}
		}

		private void setSubtitle(ActionMode mode)
		{
			// For example, 0 checked clears the subtitle, 1 shows "One item selected", and 3 shows
			// "3 items selected".
			final int checkedCount = getListView().getCheckedItemCount();
			switch (checkedCount)
			{
				case 0:
					mode.setSubtitle(null);
					break;
				case 1:
					mode.setSubtitle("One item selected");
					break;
				default:
					mode.setSubtitle("" + checkedCount + " items selected");
					break;
			}
		}
	}

	private void showSelectionDialog() {
		
		StringBuilder contactID = new StringBuilder();
		
		// Order follows HashMap iteration, not row order. Given {0:"12", 1:"-99", 2:"40"}, the
		// builder holds "12,40,", and the "-99" entry is skipped.
		for (int key : selectedIdMap.keySet()) {
			if(!"-99".equalsIgnoreCase(selectedIdMap.get(key))){
				contactID.append(selectedIdMap.get(key)).append(",");
			}
		}
		
		String contactIDs = contactID.toString();
		
		// Drops the trailing comma, so "12,40," becomes "12,40". With nothing selected the string
		// stays empty and is still passed on.
		if(contactIDs.endsWith(",")){
			contactIDs = contactID.substring(0, contactID.length()-1);
		}
		
		getTagList(contactIDs);
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
	{
		// The selected row's position is stored in index before the launch, so the result can be
		// written back to the same userList slot.
		Intent intent = new Intent(this, ContactDetailsActivity.class);
		intent.putExtra("user", userList.get(pos));
		intent.putExtra("index", pos);
		intent.putExtra("email", userList.get(pos).email);
		index = pos;
		startActivityForResult(intent, USER_VIEW);
	}
	
	private void getTagList(final String contactId){
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				// This assigns the activity field pDialog, not a local one. assigningTag shares
				// that same field.
				pDialog = ProgressDialog.show(TagsContactListActivity.this, "", getString(R.string.please_wait));
				// Emptied before the request, so the dialog lists only the tags from this fetch.
				tagList.clear();
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String url = "http://www.tagservice.example/jsonService/index.php?action=get_tags&email="+Uri.encode(pref.getString("email", ""));
				
				HttpRequests request = new HttpRequests();
				String response = "";
				
				try {
					// make http request and get response
					request.httpGetRequest(url);
					response = extractJson(request.getContent());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					response = getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					response = "Error";
				} catch (JSONException e) {					
					e.printStackTrace();
					response = getString(R.string.json_parsing_error);
				}				
				return response;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				// dismiss dialog if showing
				if (pDialog != null) pDialog.dismiss();
				pDialog = null;

				// check tag list size, if valid list shows dialog
				// otherwise display toast message with response from server
				if (tagList.size() > 0) showTagListDialog(contactId);
				else if (!result.equals("")) Toast.makeText(TagsContactListActivity.this, result, Toast.LENGTH_SHORT).show();
			
			}

			// Each array object must have "tag_id" and "tag_name", or a JSONException is raised.
			private String extractJson(String content) throws JSONException {
				
				JSONArray jsonArray = new JSONArray(content);                 
                
                for (int i = 0; i < jsonArray.length(); i++) {
                	
                	JSONObject json = jsonArray.getJSONObject(i);
                	
                	Tags t = new Tags();
                	t.tagId = json.getString("tag_id");
                	t.tagName = json.getString("tag_name");

                	tagList.add(t);
                }				
				return "";
			}
			
		}.execute();
	}
	
	private void showTagListDialog(final String contactId) {
		
		// Item i is tagList.get(i), so the dialog's which argument indexes tagList directly in
		// assigningTag.
		String[] items = new String[tagList.size()];
		for (int i = 0; i < tagList.size(); i++) {
			items[i] = tagList.get(i).tagName;
		}
		
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.select_tag_dialog_title))
		.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				assigningTag(contactId, which);
			}
		})
		.setPositiveButton(R.string.create_tag_dialog_title, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showCreateTagDialog(contactId);
			}
		})
		.setNegativeButton("Cancel", null)
		.create()
		.show();		
	}
	
	protected void assigningTag(final String contactId, final int tagIndex) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(TagsContactListActivity.this, "", getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				// contactId is the comma-joined ID string from showSelectionDialog, such as
				// "12,40".
				String url  = "http://www.tagservice.example/jsonService/index.php?action=assign_contact_tags&contact_id="+contactId;
				// tagIndex comes from the dialog built from tagList. tagList must still match that
				// dialog when this runs.
				url += "&tag_id=" + tagList.get(tagIndex).tagId;
				
				HttpRequests request = new HttpRequests();
				String response = "";

				try {
					request.httpGetRequest(url);
					response = extractJson(request.getContent());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					response = getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					response = "IO error";
				} catch (JSONException e) {
					e.printStackTrace();
					response = getString(R.string.json_parsing_error);
				}

				return response;
			}

			private String extractJson(String content) throws JSONException {
				
				JSONObject json = new JSONObject(content);
				
				// The server's status text is returned as it is. onPostExecute both shows it and
				// compares it.
				if(json.has("status")) return json.getString("status");
				else return "Invalid response from server";				
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				// dismiss dialog if showing
				if(pDialog != null) pDialog.dismiss();
				
				// display proper message to user
				showMsg(result);
				
				// if any contact added to tag refresh contact list
				if(result.equalsIgnoreCase("Tag assigned successfully.")) getContactList();
			}

		}.execute();
	}
	
	private void showMsg(final String message) {
		
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, null)
		.create()
		.show();
	}

	/**
	 * The create dialog is built once and reused. createTagContactId holds the latest IDs for the
	 * Cancel listener, which is attached only when the dialog is first built.
	 */
	private AlertDialog createTagDialog;
	private EditText createTagEdit;
	private String createTagContactId;
	
	private void showCreateTagDialog(final String contactId){
		
		createTagContactId = contactId;
		// The EditText and dialog are created on the first call only. Later calls reuse them.
		if(createTagDialog == null) {
			// create edit text input
			createTagEdit = new EditText(this);
			createTagEdit.setSingleLine(true);			
			
			// create dialog
			createTagDialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.create_tag_dialog_title))
			.setView(createTagEdit)
			.setPositiveButton("Create", null)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel goes back to the tag chooser for the same contacts.
					showTagListDialog(createTagContactId);
				}
			})
			.create();
		}
		
		// make dialog's positive click ready to hold dialog
		createTagDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				
				// make positive button use to validate
				Button b = createTagDialog.getButton(AlertDialog.BUTTON_POSITIVE);				
				b.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {                    	
                    	
                    	 String tag = createTagEdit.getText().toString().trim();
                    	 // Input that is blank after trimming shows an error and leaves the dialog
                    	 // open.
                    	 if (tag.isEmpty()) {
                    		 createTagEdit.requestFocus();
                    		 createTagEdit.setError("Cannot create Tag with empty value");                    		 
                    	 }
                    	 else {
                    		 
                    		// hide keyboard
                    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    		imm.hideSoftInputFromWindow(createTagEdit.getWindowToken(), 0);
                    		
                    		// hide dialog
                    		createTagDialog.dismiss();
                    		
                    		// perform operation
                    		onCreatingTag(contactId, tag);
                    	 }
                    }
                });
			}
		});
		
		// Clears the text and error left from an earlier use of the reused dialog.
		createTagEdit.setText("");
		createTagEdit.setError(null);
		
		createTagDialog.show();
	}
	
	protected void onCreatingTag(final String contactId, final String tag) {
		new AsyncTask<Void, Void, String>() {
			// A local dialog, independent of the activity's pDialog field.
			ProgressDialog pDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(TagsContactListActivity.this, "", getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {				
				String email = pref.getString("email", "");
				String url = "http://www.tagservice.example/jsonService/index.php?action=add_tags&email=" + Uri.encode(email) + "&tag_name="+tag;
				HttpRequests request = new HttpRequests();
				String response = "";

				try {
					// The request is sent through HttpRequests.onNewTag with the raw email and tag
					// name.
					request.onNewTag(email, tag);
					response = extractJson(request.getContent());	
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					response = getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					response = "Error";
				} catch (JSONException e) {
					e.printStackTrace();
					response = getString(R.string.json_parsing_error);
				}
				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				if (pDialog != null)
					pDialog.dismiss();

				pDialog = null;
				// An empty result means extractJson already appended the new tag to tagList. The
				// chooser reopens so the new tag appears last.
				if (result.equals("")) {
					
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}

					Toast.makeText(TagsContactListActivity.this, "New tag created", Toast.LENGTH_SHORT).show();
					
					showTagListDialog(contactId);
					
				} else {
					Toast.makeText(TagsContactListActivity.this, result, Toast.LENGTH_SHORT).show();
				}
			}

			private String extractJson(String content) throws JSONException {	
				JSONObject json = new JSONObject(content);
				
				// A "success" status adds a Tags entry built from the server's tag_id and the
				// typed name. A "failed" status with "error" returns that text, and any other
				// status returns a generic message. A missing "status" throws and becomes
				// json_parsing_error.
				if (json.getString("status").equalsIgnoreCase("success")) {
					
					Tags newTag = new Tags();
					newTag.tagId = json.getString("tag_id");
					newTag.tagName = tag;
					
					tagList.add(newTag);					
					return "";
				} else {
					if (json.getString("status").equalsIgnoreCase("failed") && json.has("error")) {
						return json.getString("error");
					} else {
						return "Invalid response from server";						
					}
				}
			}
		}.execute();
	}
}
