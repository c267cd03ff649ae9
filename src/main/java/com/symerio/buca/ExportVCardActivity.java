/*
 * Shows the signed-in user's approved contacts in a sticky-header list and hands chosen contacts
 * to BUCAUtil.createVCardFile as vCard text, together with the email stored in default
 * preferences. onCreate builds the custom action bar and the list, then starts GetUserList.
 * GetUserList fetches and parses the contact JSON in the background and appends the result to
 * userList on the UI thread. Tapping a row exports that contact at once. The overflow menu toggles
 * isSelected flags or starts ExportTask, which joins the vCards of the selected contacts. The
 * adapter and both tasks share one userList instance.
 */
package com.symerio.buca;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.symerio.buca.adapters.ExportListAdapter;
import com.symerio.buca.customview.SideBar;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.BUCAUtil;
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

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExportVCardActivity extends Activity{
	
	private ProgressBar progressBar;
	private StickyListHeadersListView listView;
	/**
	 * Running fetch task. Its isCancelled state is polled while parsing, and it is set back to
	 * null when the fetch is cancelled or ends with a non-null result.
	 */
	private GetUserList getUserList;
	/**
	 * Passed by reference to nameAdapter, so every clear, addAll or isSelected change here is what
	 * the list shows after notifyDataSetChanged.
	 */
	private List<Users> userList = new ArrayList<Users>();
	private SideBar indexBar;
	private ExportListAdapter nameAdapter;
	private boolean isTablet = false;
	private PopupMenu exportMenu;
	private ActionBar actionBar;
	private LayoutInflater inflater;
	private SharedPreferences pref;
	private ProgressDialog pDialog;
	/**
	 * Non-null while an export runs; exportMultipleVCard checks it so a second export cannot start
	 * alongside.
	 */
	private ExportTask exportTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_list);

		pref = PreferenceManager.getDefaultSharedPreferences(getContext());

		// phones are locked to portrait
		isTablet = CompatibilityUtil.isTablet(getContext());
		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		inflater = getLayoutInflater();
		
		// custom action bar
		View header = inflater.inflate(R.layout.actionbar2, null);

		((TextView)header.findViewById(R.id.title)).setText("Export VCard");
		
		header.findViewById(R.id.left_menu).setVisibility(View.GONE);
		
		View back = header.findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		header.findViewById(R.id.right_menu).setVisibility(View.GONE);
		
		View overflow = header.findViewById(R.id.ic_overflow);
		overflow.setVisibility(View.VISIBLE);
		overflow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View anchor) {
				showExportMenu(anchor);
			}
		});

		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(header, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		progressBar = (ProgressBar)findViewById(R.id.progress);
		
		listView = (StickyListHeadersListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				
				// The position indexes userList directly, which matches the rows because the
				// adapter holds the same list. A tap exports only this contact and leaves the
				// selection flags alone.
				Users users = userList.get(position);

				BUCAUtil.createVCardFile(getContext(),pref.getString("email", ""), BUCAUtil.generateVCard2(getContext(),users));
			}
		});
		listView.setFastScrollEnabled(true);
		
		nameAdapter = new ExportListAdapter(getContext(),R.layout.share_contact_item, userList);
		listView.setAdapter(nameAdapter);
		
		indexBar = (SideBar)findViewById(R.id.sideBar);
		indexBar.setVisibility(View.GONE);

		// A new task object is created for each load because an AsyncTask instance can execute
		// only once.
		getUserList = new GetUserList();
		getUserList.execute();

	}
	
	protected void showExportMenu(View anchor) {

		exportMenu = new PopupMenu(getContext(), anchor);
		exportMenu.inflate(R.menu.export_menu);
		exportMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				switch (item.getItemId()) {
				
				case R.id.export:
					
					// Export runs only when at least one contact is flagged; otherwise a toast
					// asks for a selection and nothing is written.
					boolean haveToExport = false;
					
					for (Users u : userList) {
						if (u.isSelected)
							haveToExport = true;
					}

					if(haveToExport){
						exportMultipleVCard();
					}else{
						Toast.makeText(getContext(),getString(R.string.select_atleast_one_contact),Toast.LENGTH_LONG).show();
					}
					break;
					
				case R.id.select_all:
					
					for (int i = 0; i < userList.size(); i++) {
						userList.get(i).isSelected = true;
					}
					nameAdapter.notifyDataSetChanged();

					break;
					
				case R.id.deselect:
					
					for (int i = 0; i < userList.size(); i++) {
						userList.get(i).isSelected = false;
					}
					nameAdapter.notifyDataSetChanged();
					break;
					
				case R.id.cancel:
					
					// Clears every flag like deselect does, but does not ask the adapter to
					// redraw.
					for (int i = 0; i < userList.size(); i++) {
						userList.get(i).isSelected = false;
					}
					
					break;
					
				}

				return true;
			}
		});
		exportMenu.show();
	}

	
	protected void exportMultipleVCard() {
			// While a task is running this call does nothing; ExportTask.onPostExecute clears the
			// field again.
			if(exportTask == null){
				exportTask = new ExportTask();
				exportTask.execute();
			}
	}
	
	
	private class ExportTask extends AsyncTask<Void, Void, String>{
		
		/**
		 * Stays empty if no contact is selected or an exception stops the loop, because the
		 * builder is stored only after the loop; no file is written then.
		 */
		private String vCard = "";
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			pDialog = ProgressDialog.show(getContext(), "",getString(R.string.please_wait)); 
		}
		
		
		@Override
		protected String doInBackground(Void... params) {
			
			try {
				StringBuilder vCardBuild = new StringBuilder();
				// Each selected vCard is followed by a newline in list order, so selected entries
				// A and B give "A\nB\n".
				for (int i = 0; i < userList.size(); i++) {
					
					if(userList.get(i).isSelected){						
						vCardBuild.append(BUCAUtil.generateVCard2(getContext(), userList.get(i))).append("\n");
					}
				}
				vCard = vCardBuild.toString();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return e.getMessage();
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
	
			if (pDialog != null) 
				pDialog.dismiss();
			
			pDialog = null;
			
			if(!vCard.equals("")){
				BUCAUtil.createVCardFile(getContext(), pref.getString("email", ""), vCard);
			}
			
			// Releases the guard so a later menu export can start a fresh task.
			exportTask = null;
		}
	}
	

	private class GetUserList extends AsyncTask<Void, Void, String>{
		private List<Users> tempList = new ArrayList<Users>();

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			// Clears the list on the UI thread before the background work starts.
			userList.clear();
		}


		@Override
		protected String doInBackground(Void... params) {

			HttpRequests req = new HttpRequests();

			String error = null;

			try{
				// If the task was cancelled before this point, no request is sent and null is
				// returned.
				if(!(getUserList != null && getUserList.isCancelled())){

					// Email and profile id are URL-encoded as UTF-8 so characters such as @ or &
					// cannot break the query string.
					String url = "https://www.service.example/jsonService/index.php?action=get_usercontact_approved&email="+URLEncoder.encode(pref.getString("email", ""), "UTF-8")+"&profile_id="+URLEncoder.encode(pref.getString("MYBUCA_ID",""), "UTF-8")+"&sortOn=0";

					req.httpGetRequest(url);

					String res = req.getContent();

					error = extractJson(res);
				}
			}catch (JSONException e) {
				e.printStackTrace();
				error = getContext().getString(R.string.json_parsing_error);
			}catch (ClientProtocolException e) {
				e.printStackTrace();
				error = getContext().getString(R.string.client_protocol_error);
			}catch (IOException e) {
				e.printStackTrace();
				// Each failure maps to a message that onPostExecute may show as a toast; the IO
				// case uses the fixed text "Error".
				error = "Error";
			}

			return error;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			progressBar.setVisibility(View.GONE);
			getUserList = null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			progressBar.setVisibility(View.GONE);


			// Null means a cancelled or part-way fetch, so nothing is added and getUserList keeps
			// its value. Any other value adds tempList. If parsing failed after the own profile
			// was collected, those entries still appear and the error toast is skipped because the
			// list is not empty.
			if(result != null){
				userList.addAll(tempList);

				if(userList.size() > 0){
					nameAdapter.notifyDataSetChanged();
				}else {
					if(!result.equals(""))
						Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
				}

				getUserList = null;

			}
		}

		/**
		 * Returns "" after a full parse and null if cancelled part way. Throws JSONException when
		 * user_profile is missing or empty. Entries are collected in tempList, which onPostExecute
		 * adds to userList on the UI thread.
		 */
		private String extractJson(String res) throws JSONException{

			String error = null;

			if(!(getUserList != null && getUserList.isCancelled())){

				JSONObject json = new JSONObject(res);

				// The user's own profile, element 0 of user_profile, goes into the list ahead of
				// all contacts.
				tempList.add(BUCAUtil.jsonUserToUsers(json.getJSONArray("user_profile").getJSONObject(0)));

				// contact_list is optional; without it the list holds only the own profile.
				if (json.has("contact_list")) {
					JSONArray jarr = json.getJSONArray("contact_list");

					for (int i = 0; i < jarr.length(); i++) {

						// stop if cancelled
						if((getUserList != null && getUserList.isCancelled())){
							return error;
						}

						tempList.add(BUCAUtil.jsonUserToUsers(jarr.getJSONObject(i)));

					}
				}
				error = "";
			}
			return error;
		}
	}

	/**
	 * Returns the activity itself so that anonymous listeners and inner tasks can pass a Context
	 * without qualifying this.
	 */
	private ExportVCardActivity getContext(){
		return this;
	}

}
