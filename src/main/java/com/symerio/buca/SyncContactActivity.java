/*
 * Lets the user pick one of their server-side profiles and upload chosen device contacts to it. A
 * ViewFlipper shows the profile list first, filled by a background web request; tapping a profile
 * flips to the device contact list, which is read once in onCreate and shared by every profile.
 * selCount holds the profile's already-synced count plus the current selection and is checked
 * against the profile's contacts limit before a sync. Syncing builds a JSON array of the selected
 * contacts from the contacts provider and posts it with the stored email and the profile id; the
 * reply updates the profile's synced total. Going back clears all selections and returns to the
 * profile list.
 */
package com.symerio.buca;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.symerio.buca.adapters.MyBucaProfileListAdapter;
import com.symerio.buca.adapters.SyncContactListAdapter;
import com.symerio.buca.model.MyBProfile;
import com.symerio.buca.model.SyncContact;
import com.symerio.buca.util.BUCAUtil;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncContactActivity extends Activity{
	private LayoutInflater inflater;
	private ActionBar actionBar;
	private SharedPreferences pref;
	private TextView profileTitle,profileCapView;
	private ViewFlipper flipper;
	private ListView contactListView;
	private CheckBox selectChk;
	private MyBucaProfileListAdapter adapter;
	/**
	 * Profiles shown on the first flipper page; filled only on the main thread in the fetch task's
	 * onPostExecute.
	 */
	private List<MyBProfile> list = new ArrayList<MyBProfile>();
	/**
	 * Starts as the profile held statically by SettingsActivity, then is replaced by whichever row
	 * the user taps; the sync task and the counter text both read it.
	 */
	private MyBProfile selectedProfile;
	private boolean isTablet = false;
	private ProgressDialog pDialog;
	/**
	 * Not just the number of ticked rows: selectAllContacts and updateSelectAll store the
	 * profile's totalContact plus the ticked rows, so it equals totalContact when nothing new is
	 * selected.
	 */
	int selCount=0;
	private SyncContactListAdapter scAdapter;
	/**
	 * Device contacts backing scAdapter; each entry's isSelect flag marks it for upload, and
	 * readContacts reads those flags.
	 */
	private List<SyncContact> contactList = new ArrayList<SyncContact>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_contacts);
		
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		selectedProfile = SettingsActivity.selMyBucaProfile;
		isTablet = CompatibilityUtil.isTablet(getContext());
		if(!isTablet){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		inflater = getLayoutInflater();
		
		
		// The action bar is replaced by a custom view whose back and sync buttons drive the
		// flipper and the upload.
		View view = inflater.inflate(R.layout.actionbar2, null);
		TextView tView = (TextView) view.findViewById(R.id.title);
		tView.setText("Sync Contact");
		view.findViewById(R.id.left_menu).setVisibility(View.GONE);
		
		View back = view.findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				onBackPressed();	
			}
		});
		
		view.findViewById(R.id.right_menu).setVisibility(View.GONE);
		
		View syncBtn = view.findViewById(R.id.sync_device);
		syncBtn.setVisibility(View.VISIBLE);
		syncBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The profile stores its limit as a string, so it is parsed here; a non-numeric
				// value would throw.
				int total=Integer.parseInt(selectedProfile.contacts);
				// Because selCount already includes totalContact, equality means no new contact is
				// ticked. For example, with totalContact 3 and a limit of 10, ticking 4 gives 7
				// and syncs, while ticking 8 gives 11 and shows the warning.
				if(selCount==selectedProfile.totalContact || selCount==0){
					showMsg(getString(R.string.please_select_contact));
				}
				else if(selCount>total){
					showWarningMessage();
				}
				else{
					synchContact();
				}
					
			}
		});
		
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(view,new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		
		// The task's onPreExecute runs inside execute() and shows the dialog now, but
		// onPostExecute is posted to the main thread and so runs after onCreate returns, by which
		// time adapter has been created below.
		fetchBucaProfiles();
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		ListView listView = (ListView) findViewById(R.id.profile_list);
		adapter = new MyBucaProfileListAdapter(getContext(), R.layout.tag_list_item, list);
		adapter.setIsWithLength(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				showDeviceContact(position);
			}
		});
		
		profileTitle = (TextView) findViewById(R.id.profile_title_view);
		profileCapView = (TextView) findViewById(R.id.profile_counter_view);
		
		selectChk = (CheckBox) findViewById(R.id.select_all);
		selectChk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectAllContacts();
			}
		});
		
		contactListView = (ListView) findViewById(R.id.contact_list);
		// Loaded once here; switching profiles later reuses the same list and only resets the
		// selection flags.
		readDeviceContact();
	}
	
	/**
	 * Shown when the selection would push the profile past its limit; the positive button opens
	 * PremiumFeaturesActivity, reusing an existing instance if one is in the back stack.
	 */
	protected void showWarningMessage() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(R.string.warning);
		alert.setMessage(R.string.exceeding_contact_for_profile);
		alert.setPositiveButton(R.string.customize_app, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(getContext(), PremiumFeaturesActivity.class);
				startActivity(intent);
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.create().show();
	}

	protected void showMsg(String string) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setMessage(string);
		alert.setPositiveButton(android.R.string.ok, null);
		alert.create().show();
	}

	/**
	 * Applies the checkbox to every device contact, then recomputes the counter. For example, 50
	 * device contacts with totalContact 5 gives (55/limit) when checked and (5/limit) when
	 * unchecked.
	 */
	protected void selectAllContacts() {
		for(SyncContact _sc:contactList){
			_sc.isSelect = selectChk.isChecked();
		}
		
		selCount=0;
		if (selectChk.isChecked()) {
			selCount = contactList.size();
		}
		selCount=selCount+selectedProfile.totalContact;
		profileCapView.setText("(" + selCount + "/"+ selectedProfile.contacts + ")");
		scAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		// Child 0 is the profile list; any later child is the contact page, so back first undoes
		// the selection before leaving it.
		if(flipper.getDisplayedChild()>0){
			for(SyncContact _sc: contactList){
				_sc.isSelect=false;
			}
			// Reset to 0 rather than totalContact; the next select-all or adapter update
			// recomputes it with totalContact added.
			selCount=0;
			scAdapter.notifyDataSetChanged();
			adapter.notifyDataSetChanged();
			
			flipper.showPrevious();
		}
		else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Position indexes list directly, so it must match the adapter's row order; the counter starts
	 * at the synced total since no rows are ticked yet.
	 */
	protected void showDeviceContact(int position) {
		selectedProfile = list.get(position);
		profileTitle.setText(selectedProfile.name);
		profileCapView.setText("(" + selectedProfile.totalContact + "/"+ selectedProfile.contacts + ")");
		flipper.showNext();
	}
	
	/**
	 * Requests the user's profile plans, keeping only non-pending ones. The background result
	 * string is "" on success or an error text for the UI.
	 */
	private void fetchBucaProfiles() {
		new AsyncTask<Void, Void, String>() {
			// Filled on the worker thread and only merged into list on the main thread, so the
			// adapter's data is never touched off the UI thread.
			private List<MyBProfile> tempList = new ArrayList<MyBProfile>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "",
						"Fetching MyBucas profile list...!");
			}

			@Override
			protected String doInBackground(Void... params) {
				String response = null;
				HttpRequests request = new HttpRequests();
				try {
					// The saved email is URL-encoded as UTF-8 so characters such as '+' or '@'
					// survive the query string.
					String url = "https://www.appservice.example/jsonService/index.php?action=get_bucaprofileplan&email="
							+ URLEncoder.encode(pref.getString("email", ""), "UTF-8");
					request.httpGetRequest(url);
					response = extractJson(request.getContent());
				} catch (JSONException e) {
					e.printStackTrace();
					response = getContext().getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					response = getContext().getString(R.string.client_protocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					response = "Error";
				}
				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				if (pDialog != null) {
					pDialog.dismiss();
				}
				// Merged even when parsing failed partway, so profiles parsed before a bad entry
				// still appear.
				list.addAll(tempList);

				// An empty string is the success marker from extractJson; any other text is an
				// error message shown as a toast.
				if (result != null) {
					if (result.equals("")) {
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getContext(), "Sorry have some problem",Toast.LENGTH_SHORT).show();
				}
			}

			// Expects a top-level JSON array of profile objects; a non-array body throws
			// JSONException, which doInBackground turns into the parsing-error text.
			private String extractJson(String content) throws JSONException {
				JSONArray jsonArr = new JSONArray(content);
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject json = jsonArr.getJSONObject(i);
					MyBProfile mbp = BUCAUtil.myBUCAJsonToObject(json);
					if (!mbp.isPending) {
						tempList.add(mbp);
					}
				}
				return "";
			}

		}.execute();
	}
	
	/**
	 * Uploads the ticked contacts for selectedProfile. Both the provider queries in readContacts
	 * and the network call run on the worker thread.
	 */
	private void synchContact() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "",
						getString(R.string.synchronizing_contact));
			}

			@Override
			protected String doInBackground(Void... params) {
				String response = null;
				HttpRequests request = new HttpRequests();
				try {
					// Builds the payload from the isSelect flags at the moment the task runs.
					String syncContacts = readContacts();
					request.onSyncContact(syncContacts, pref.getString("email", ""), selectedProfile._ID);
					response= extractJson(request.getContent());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					response=getContext().getString(R.string.client_protocol_error);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					response = "Error";
				} catch (IOException e) {
					e.printStackTrace();
					response = "Error";
				} catch (JSONException e) {
					e.printStackTrace();
					response=getContext().getString(R.string.json_parsing_error);
				}
				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null) {
					pDialog.dismiss();
				}
				pDialog = null;
				// "" means the server reported success; the counter then shows the new
				// totalContact that extractJson stored.
				if (result.equals("")) {
					profileCapView.setText("(" + selectedProfile.totalContact + "/"+ selectedProfile.contacts + ")");
					showMsg(getString(R.string.successfull_synced));
					
				} else {
					showMsg(result);
				}
			}

			// Returns "" on a success status, the server's error text on a failed status that
			// carries one, and a fixed message otherwise; a missing status key throws
			// JSONException.
			private String extractJson(String content) throws JSONException {
				String response = "";
				JSONObject json = new JSONObject(content);
				if (json.getString("status").equalsIgnoreCase("success")) {
					if (json.has("total_contact")) {
						// Written from the worker thread; the counter only displays it later in
						// onPostExecute.
						selectedProfile.totalContact = json.getInt("total_contact");
					}

				} else if (json.getString("status").equalsIgnoreCase("failed") && json.has("error")) {
					response = json.getString("error");
				} else {
					response = "Unable to synching device contacts";
				}
				return response;
			}
		}.execute();

	}
	/**
	 * Fills contactList with every contact's id and display name, sorted by name ignoring case. On
	 * a repeat call the list is cleared and refilled in place, so the existing adapter keeps its
	 * reference.
	 */
	private void readDeviceContact() {
		        
		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE");
		
		if (scAdapter!= null){
			contactList.clear();
			scAdapter.notifyDataSetChanged();
		}
		else{
			scAdapter = new SyncContactListAdapter(getContext(),
					android.R.layout.simple_list_item_multiple_choice,contactList);
			contactListView.setAdapter(scAdapter);
		}
		// Only id and name are read here; phones, emails and other details are loaded later in
		// readContacts for the ticked rows only.
		while (cur.moveToNext()) {
			SyncContact sc = new SyncContact();
			sc.id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
			sc.name=cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			contactList.add(sc);
		}
		
		scAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns a JSON array string with one object per selected contact. Each object always has
	 * name and may have mobile, home, work, fax, email, notes, address, company and title.
	 */
	public String readContacts() throws JSONException {
		StringBuilder sb = new StringBuilder();
		
		for(SyncContact sc : contactList){
			if(sc.isSelect){
				sb.append(sc.id).append(",");
			}
		}
		String ids = sb.toString();
		// Drops the separator after the last id, so ids 12 and 40 give "12,40".
		if(ids.endsWith(",")){
			ids = ids.substring(0,ids.length()-1);
		}
		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,ContactsContract.Contacts._ID + " IN(" + ids + ")", null, null);
		JSONArray jContactArr = new JSONArray();
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				JSONObject json = new JSONObject();
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				json.put("name", name);
				// HAS_PHONE_NUMBER is read as a string and parsed; phone rows are queried only
				// when it is above zero.
				if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",new String[] { id }, null);
					while (pCur.moveToNext()) {
						String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						int phoneType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						// Only mobile, home, work and work-fax types are kept; several numbers of
						// one type leave the last one, since put replaces the key.
						switch (phoneType) {
						case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
							json.put("mobile", phone);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
							json.put("home", phone);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
							json.put("work", phone);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
							json.put("fax", phone);
							break;
						}
					}
					pCur.close();
				}

				// Every non-empty address is written to the same key, so the contact's last email
				// row wins.
				Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",new String[] { id }, null);
				while (emailCur.moveToNext()) {
					String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					String emailType = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2));
					if (!email.equals("")) {
						json.put("email", email);
					}
				}
				emailCur.close();

				// Get note.......
				String noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE
						+ " = ?";
				String[] noteWhereParams = new String[] { id,
						ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };
				Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI,null, noteWhere, noteWhereParams,null);
				// Only the first note row is read; null becomes "" and whitespace-only notes are
				// left out.
				if (noteCur.moveToFirst()) {
					String note = noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
					note = note == null ? "" : note.trim();
					if (!note.equals("")) {
						json.put("notes", note);
					}
				}
				noteCur.close();

				// Get Postal Address....
				Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI,null,ContactsContract.Data.CONTACT_ID + " = " + id
						+ " AND " + ContactsContract.Data.MIMETYPE + " = ?",
						new String[] { ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE },null);
				StringBuilder nameNType = new StringBuilder();
				// Each address is built as street, city, region, postcode and country, each
				// followed by a comma and skipped if empty, so "1 Main St", "Springfield" and
				// "62701" give "1 Main St,Springfield,62701,".
				while (addrCur.moveToNext()) {
					StringBuilder addrSb = new StringBuilder();
					String poBox = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
					String street = addrCur.getString(addrCur.getColumnIndex((ContactsContract.CommonDataKinds.StructuredPostal.STREET)));
					if (street != null && !street.equals("")) {
						addrSb.append(street).append(",");
					}
					String city = addrCur.getString(addrCur.getColumnIndex((ContactsContract.CommonDataKinds.StructuredPostal.CITY)));
					if (city != null && !city.equals("")) {
						addrSb.append(city).append(",");
					}
					String state = addrCur.getString(addrCur.getColumnIndex((ContactsContract.CommonDataKinds.StructuredPostal.REGION)));
					if (state != null && !state.equals("")) {
						addrSb.append(state).append(",");
					}
					String postalCode = addrCur.getString(addrCur.getColumnIndex((ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)));
					if (postalCode != null && !postalCode.equals("")) {
						addrSb.append(postalCode).append(",");
					}
					String country= addrCur.getString(addrCur.getColumnIndex((ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)));
					if (country != null && !country.equals("")) {
						addrSb.append(country).append(",");
					}

					int type = addrCur.getInt(addrCur.getColumnIndex((ContactsContract.CommonDataKinds.StructuredPostal.TYPE)));
					String addr = addrSb.toString();
					// An address is kept only for home or work types, only when non-empty and only
					// when it does not contain the contact name with its spaces removed; later
					// matching rows overwrite earlier ones.
					if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK && !addr.equals("")) {
						if (!addr.equals("")
								&& !addr.contains(name.replace(" ", ""))) {
							json.put("address", addr);
						}
					} else {

						// Work addresses that are non-empty were handled above, so in this switch
						// only the home case can store a value.
						switch (type) {
						case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
							if (!addr.equals("")
									&& !addr.contains(name.replace(" ", ""))) {
								json.put("address", addr);
							}
							break;
						case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
							if (!addr.equals("")
									&& !addr.contains(name.replace(" ", ""))) {
								json.put("address", addr);
							}
							break;
						default:
							break;
						}
					}

				}
				addrCur.close();
				//  Get organization name and title
				String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
				String[] orgWhereParams = new String[]{id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
				Cursor orgCur = cr.query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
				// Only the first organization row is used; empty company or title values are left
				// out.
				if (orgCur.moveToFirst()) {
				    String orgName = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
				    String title = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
				    if(orgName != null && !orgName.equals("")){
				    	json.put("company", orgName);
				    }
				    if(title != null && !title.equals("")){
				    	json.put("title", title);
				    }
				}
				orgCur.close();
				
				jContactArr.put(json);
			}
		}
		return jContactArr.toString();

	}
	
	/**
	 * Returns the activity itself, used wherever a Context is needed, including inside anonymous
	 * listeners and tasks.
	 */
	private SyncContactActivity getContext(){
		return this;
	}

	/**
	 * Sets the select-all box without firing its click listener and recomputes the counter from
	 * the number of ticked rows passed in. For example, totalContact 2 with 3 ticked rows shows
	 * (5/limit).
	 */
	public void updateSelectAll(boolean b, int _selCount) {
		selectChk.setChecked(b);
		selCount = 0;
		selCount = selectedProfile.totalContact + _selCount;
		profileCapView.setText("(" + selCount + "/" + selectedProfile.contacts+ ")");
	}
}
