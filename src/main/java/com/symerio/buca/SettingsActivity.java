/*
 * Settings screen for managing profiles and time-limited location sharing. onCreate wires the
 * custom action bar and the navigation buttons, then fetchBucaProfiles loads the user's
 * non-pending profiles from a JSON web service into the shared list. From that list it builds two
 * rows of TextViews: one where a tap toggles a profile's public flag through onUpdateBProfile, and
 * one where taps pick which profiles to share. Ticking the 1, 4 or 8 hour box joins the picked
 * IDs, sends them in shareUserProfile, and on success starts BUCALocationService and a one-shot
 * stop alarm; unticking stops both. The static BUCALocationService.TIME_MODE and a
 * "LOCATION_STOPPED_SERVICE" broadcast keep the boxes in step with the service.
 */
package com.symerio.buca;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telveto.android.slideout.SlideoutActivity;
import com.symerio.buca.model.MyBProfile;
import com.symerio.buca.util.BUCAUtil;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends Activity{
	private final String TAG = SettingsActivity.class.getSimpleName();
	
	/**
	 * Default shared preferences. They supply the "email" sent with every request, plus
	 * "MYBUCA_ID" and "mybuca_length", and they receive "selected_profiles" before each share
	 * request.
	 */
	private SharedPreferences pref;
	/**
	 * Mutually exclusive sharing durations: checkHourListener leaves at most one of them checked,
	 * and onResume restores them from TIME_MODE.
	 */
	private CheckBox chkHour1, chkHour4,chkHour8;
	/**
	 * A new instance is created in each onResume and unregistered in onPause, so every register is
	 * matched by exactly one unregister.
	 */
	private BroadcastReceiver locIndicReceiver;
	private boolean isTablet = false;
	/**
	 * Profiles from the last fetch, with pending ones left out. Index order matches the children
	 * of both containers, because each row is built from the same position.
	 */
	private List<MyBProfile> list = new ArrayList<MyBProfile>();
	/**
	 * bucaContainer holds the public-toggle rows, whose tag is the profile object;
	 * bucaSearchContainer holds the share-selection rows, whose tag is the profile ID string.
	 */
	private LinearLayout bucaContainer,bucaSearchContainer;
	/**
	 * Shared by all three background tasks, each of which replaces it with its own dialog, so only
	 * the most recently shown dialog is dismissed through this field.
	 */
	private ProgressDialog pDialog;
	
	/**
	 * Request codes that tell apart the results handled in onActivityResult.
	 */
	private static final int LEFT_PANEL_MENU = 0;
	private static final int PREMIUM_APP = 9988;
	
	/**
	 * Static, set just before SyncContactActivity starts to the profile whose _ID equals the saved
	 * "MYBUCA_ID"; if no profile matches, it keeps its previous value.
	 */
	public static MyBProfile selMyBucaProfile = null;
	
	private LayoutInflater inflater;
	private TextView actionTitle;
	private ActionBar actionBar;
	
	/**
	 * Comma-joined IDs of the selected share rows, rebuilt on every hour-box click; for example,
	 * selected IDs "3" and "7" give "3,7".
	 */
	private String selectedProfiles;
	/**
	 * Maps each profile ID to whether its share row is selected. Every entry is put as false when
	 * the rows are built, and row clicks flip it.
	 */
	private HashMap<String,Boolean> selectedSearchProfiles;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		// Only phones are locked to portrait; tablets keep the orientation they have.
		isTablet = CompatibilityUtil.isTablet(getContext());
		
		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Created before fetchBucaProfiles so that the fetch's onPostExecute can fill it.
		selectedSearchProfiles = new HashMap<String, Boolean>();
		
		inflater = getLayoutInflater();
		View actionView = inflater.inflate(R.layout.actionbar2, null);
		actionTitle = (TextView) actionView.findViewById(R.id.title);
		actionTitle.setText(R.string.settings);
		
		actionView.findViewById(R.id.left_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prepares a 50dp slide toward direction 1 and then opens the left menu for a
				// result, so the item chosen there is handled in onActivityResult.
				slideoutPrepare(50, 1);
				Intent intent = new Intent(getContext(), LeftMenuActivity.class);
				startActivityForResult(intent, LEFT_PANEL_MENU);
				// Passing zero animations suppresses the default transition, so only the slide-out
				// effect shows.
				overridePendingTransition( 0, 0);
			}
		});
		
		actionView.findViewById(R.id.right_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slideoutPrepare(50, 2);
				Intent intent = new Intent(getContext(), LocalBucasActivity.class);
				startActivity(intent);
				overridePendingTransition( 0, 0);
			}
		});
		
		// The inflated custom view replaces both the title and the home icon of the action bar.
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		
		findViewById(R.id.account).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AccountActivity.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.vcard_export).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), ExportVCardActivity.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.sync_contacts).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Before syncing, looks up the saved profile ID in the current list so that
				// selMyBucaProfile is set.
				for (int i = 0; i < list.size(); i++) {
					if (pref.getString("MYBUCA_ID", "").equals(list.get(i)._ID)) {
						selMyBucaProfile = list.get(i);
						break;
					}
				}
				
				Intent intent = new Intent(getContext(), SyncContactActivity.class);
				startActivity(intent);
				
			}
		});
		
		findViewById(R.id.quick_tour).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent tourIntent = new Intent(getContext(),QuickTourActivity.class);
				startActivity(tourIntent);
			}
		});		
		
		bucaContainer = (LinearLayout)findViewById(R.id.bucalist_container);
		bucaSearchContainer = (LinearLayout)findViewById(R.id.buca_search_container);
		chkHour1    = (CheckBox)findViewById(R.id.chk_hour1);
		chkHour4    = (CheckBox)findViewById(R.id.chk_hour4);
		chkHour8    = (CheckBox)findViewById(R.id.chk_hour8);
		
		chkHour1.setOnClickListener(checkHourListener);
		chkHour4.setOnClickListener(checkHourListener);
		chkHour8.setOnClickListener(checkHourListener);
		
		// Loads profiles on creation; the same fetch runs again after the premium screen returns.
		fetchBucaProfiles();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while the screen is in the foreground, so a stop broadcast clears the
		// boxes only while they are visible.
		IntentFilter filter = new IntentFilter("LOCATION_STOPPED_SERVICE");
		locIndicReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// When the service reports that it stopped, no duration is active any more, so all
				// three boxes are cleared.
				chkHour1.setChecked(false);
				chkHour4.setChecked(false);
				chkHour8.setChecked(false);
			}
		};
		
		registerReceiver(locIndicReceiver, filter);
		
		// Box state is taken from the static service mode because that mode outlasts this
		// activity; 0, or any other value, clears all three boxes.
		switch (BUCALocationService.TIME_MODE) {
			case 1:
				chkHour1.setChecked(true);
				break;

			case 4:
				chkHour4.setChecked(true);
				break;
				
			case 8:
				chkHour8.setChecked(true);
				break;
				
			default:
				chkHour1.setChecked(false);
				chkHour4.setChecked(false);
				chkHour8.setChecked(false);
				break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(locIndicReceiver);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case LEFT_PANEL_MENU:
				if (resultCode == Activity.RESULT_OK) {
					// The left menu returns the chosen position in "item_index"; values 1 to 6
					// open screens, and any other value does nothing.
					int index = data.getExtras().getInt("item_index");
					Intent intent = new Intent();
					// These flags bring an existing instance of the target screen forward instead
					// of stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					switch (index) {
						case 1:
							intent.setClass(getContext(), PremiumFeaturesActivity.class);
							startActivityForResult(intent, PREMIUM_APP);
							break;
	
						case 2:
							// With the default of 1, meaning one profile or no value saved, the
							// tab screen opens directly; any other count opens the profile list.
							if ( pref.getInt("mybuca_length", 1) == 1 ) {
								intent.setClass(getContext(), BucaMainTabActivity.class);
							}
							else {
								intent.setClass(getContext(), MyBucaProfileListActivity.class);
							}
							startActivity(intent);
							break;
	
						case 3:
							intent.setClass(getContext(), TickerBoardActivity.class);
							startActivity(intent);
							break;
						case 4:
							intent.setClass(getContext(), TagsActivity.class);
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
						default:
							break;
					}
				}
				break;
			case PREMIUM_APP:
				// Profiles are reloaded after the premium screen returns, whatever its result
				// code.
				fetchBucaProfiles();
				break;
		}
	}
	
	/**
	 * Share rows are enabled only while no hour box is checked, so the selection cannot change
	 * during an active share; returns true when the rows are enabled.
	 */
	private boolean profileSearchBoxVisibility(){
		boolean visibility = false;
		if((!chkHour1.isChecked()) && (!chkHour4.isChecked()) && (!chkHour8.isChecked())){
			setProfileSearchBoxVisibility(true);
			visibility = true;
		}else{
			setProfileSearchBoxVisibility(false);
		}
		return visibility;
	}
	
	/**
	 * Sets both the enabled and the clickable state on every share row.
	 */
	private void setProfileSearchBoxVisibility(boolean flag){
		for(int i = 0 ; i< bucaSearchContainer.getChildCount();i++){
			View child = bucaSearchContainer.getChildAt(i);
			child.setEnabled(flag);
			child.setClickable(flag);
		}
	}
	
	private View.OnClickListener checkHourListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			CheckBox chk = (CheckBox) v;
			
			// Rebuilds the joined ID string from the map. Each list ID needs a map entry for the
			// unboxing below, and the fetch puts one when it builds the rows.
			selectedProfiles = "";
			for(int i =0; i < list.size();i++){
				String key = list.get(i)._ID;
				boolean value = selectedSearchProfiles.get(list.get(i)._ID);
				if(value){
					selectedProfiles += key+",";
				}
			}
			
			// Drops the trailing comma, so "3,7," becomes "3,7"; with nothing selected, the string
			// stays empty.
			if(selectedProfiles.endsWith(",")){
				selectedProfiles = selectedProfiles.substring(0, selectedProfiles.length()-1);
			}
			
			String msg = "Please select at least one profile to share.";
			
			// For each box there are three cases. If it is checked with nothing selected, the tick
			// is undone and an alert is shown. If it is checked with a selection, a share starts,
			// and the service runs only after the server reports success. If it is unchecked, the
			// mode is reset and both the service and the alarm are stopped.
			switch (v.getId()) {
				case R.id.chk_hour1:
					if (chk.isChecked()) {
						if(TextUtils.isEmpty(selectedProfiles)){
							chk.setChecked(false);
							showErrMsg(msg);
						}else{
							shareUserProfile(1);
							
						}
					}
					else {
						BUCALocationService.TIME_MODE = 0;
						stopService(new Intent(getContext(), BUCALocationService.class));
						cancelAlarm();
					}
					// The other two boxes are always cleared. setChecked does not fire their click
					// listeners, so this cannot recurse.
					chkHour4.setChecked(false);
					chkHour8.setChecked(false);
					break;
					
				case R.id.chk_hour4:
					if (chk.isChecked()) {
						if(TextUtils.isEmpty(selectedProfiles)){
							chk.setChecked(false);
							showErrMsg(msg);
						}else{
							shareUserProfile(4);
						}
					}
					else {
						BUCALocationService.TIME_MODE = 0;
						stopService(new Intent(getContext(), BUCALocationService.class));
						cancelAlarm();
					}
					chkHour1.setChecked(false);
					chkHour8.setChecked(false);
					break;
					
				case R.id.chk_hour8:
					if (chk.isChecked()) {
						if(TextUtils.isEmpty(selectedProfiles)){
							chk.setChecked(false);
							showErrMsg(msg);
						}else{
							shareUserProfile(8);
						}
					}
					else {
						BUCALocationService.TIME_MODE = 0;
						stopService(new Intent(getContext(), BUCALocationService.class));
						cancelAlarm();
					}
					chkHour1.setChecked(false);
					chkHour4.setChecked(false);
					break;
			}
			// Re-evaluates whether the share rows are enabled, now that the box states have
			// changed.
			profileSearchBoxVisibility();
		}
	};
	
	// Encodes a value for use as a URL query parameter
	private static String urlEncode(String value) {
		// UTF-8 is always supported on the platform, so the fallback that returns the raw value is
		// not expected to run.
		try {
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	private void shareUserProfile(final int timeMode) {
		
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Runs on the UI thread before the request, so the dialog is on screen for the
				// whole network call.
				pDialog = ProgressDialog.show(getContext(), "", "Selecting profiles to share...");
				
				// The selection is saved before the request is sent, so it is stored even when the
				// share later fails.
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("selected_profiles", selectedProfiles);
				edit.commit();
				
			}
			
			@Override
			protected String doInBackground(Void... arg0) {
				// The email is URL-encoded, while the joined profile IDs are appended as they are.
				String url = "http://www.profile-service.example/jsonService/index.php?action=share_user_profile" + "&email="+urlEncode(pref.getString("email", ""))+"&profile_id="+ selectedProfiles;
				
				HttpRequests http = new HttpRequests();
				String result = "";
				
				try {
					http.httpGetRequest(url);
					
					// extractJson turns a success status into "" and any other status into
					// "error"; the exceptions turn into localized messages or "Error".
					result = extractJson(http.getContent());
				}
				catch (JSONException e) {
					e.printStackTrace();
					result = getContext().getString(R.string.json_parsing_error);
				}
				catch (ClientProtocolException e) {
					e.printStackTrace();
					result = getContext().getString(R.string.client_protocol_error);
				}
				catch (IOException e) {
					e.printStackTrace();
					result = "Error";
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(pDialog!=null)
					pDialog.dismiss();
				
				if (result != null) {
					if (result.equals("")) {
						// An empty result is the success signal: it records the mode, starts the
						// location service, and replaces any earlier alarm with one for this
						// duration.
						BUCALocationService.TIME_MODE = timeMode;
						startService(new Intent(getContext(), BUCALocationService.class));
						cancelAlarm(); /* Cancel previous alarm */
						setAlarm(timeMode);
					}
					else {
						// On failure only a toast is shown; this method does not change the
						// checkbox.
						Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(getContext(), "Sorry have some problem", Toast.LENGTH_SHORT).show();
				}
			}
			
			private String extractJson(String content) throws JSONException {
				JSONObject json = new JSONObject(content);
				String status = json.getString("status");

				// "success" is compared without regard to case.
				return (status.equalsIgnoreCase("success") ? "" : "error");
			}
		};
		
		asyncTask.execute();
	}
	
	// Schedule a one-shot alarm that fires after the chosen number of hours
	protected void setAlarm(int timeMode) {
		// Adds the chosen hours to the current time; for example, 22:00 with mode 4 gives 02:00 on
		// the next day, because Calendar carries into the day. Any other mode adds nothing, so the
		// alarm is due at once.
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(getContext(),LocationStopReceiver.class);
		// Request code 0 and the LocationStopReceiver intent must match those in cancelAlarm,
		// because the alarm system identifies a pending intent by them.
		PendingIntent pIntent = PendingIntent.getBroadcast(getContext(), 0, intent, 0);
		Calendar c = Calendar.getInstance();
		switch (timeMode) {
			case 1:
				c.add(Calendar.HOUR_OF_DAY, 1);
				break;
			case 4:
				c.add(Calendar.HOUR_OF_DAY, 4);
				break;
			case 8:
				c.add(Calendar.HOUR_OF_DAY, 8);
				break;
			default:
				break;
		}
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pIntent);
	}
	
	protected void cancelAlarm() {
		// Rebuilds a pending intent that matches the one from setAlarm, so this cancels whatever
		// stop alarm is pending; if none is pending, nothing happens.
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(getContext(),LocationStopReceiver.class);
		PendingIntent pIntent = PendingIntent.getBroadcast(getContext(), 0, intent, 0);
		am.cancel(pIntent);
	}
	
	protected void slideoutPrepare(int width, int direction) {
		// Converts dp to pixels for the screen density; for example, 50dp at density 2.0 gives
		// 100px. The left button passes direction 1 and the right button passes 2.
		int widthPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
		SlideoutActivity.prepare(getContext(), R.id.activity_settings_container, widthPx, direction);
	}
	
	/**
	 * Returns the activity itself, so the anonymous listeners and tasks can use it as their
	 * Context.
	 */
	private SettingsActivity getContext() {
		return this;
	}
	
	private void fetchBucaProfiles() {
		
		
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The list and both containers are cleared on the UI thread before the background
				// refill, so rows from an earlier fetch never mix with the new ones.
				pDialog = ProgressDialog.show(getContext(), "", "Fetching MyBucas profile list...!");
				list.clear();
				bucaContainer.removeAllViews();
				bucaSearchContainer.removeAllViews();
			}
			
			@Override
			protected String doInBackground(Void... arg0) {
				String url = "http://www.profile-service.example/jsonService/index.php?action=get_bucaprofileplan" + "&email="+urlEncode(pref.getString("email", ""));
				
				HttpRequests http = new HttpRequests();
				String result = "";
				
				try {
					http.httpGetRequest(url);
					
					// extractJson fills list from the background thread and returns "" unless
					// parsing throws. If parsing fails partway, the profiles added so far stay in
					// list, but no rows are built for them.
					result = extractJson(http.getContent());
				}
				catch (JSONException e) {
					e.printStackTrace();
					result = getContext().getString(R.string.json_parsing_error);
				}
				catch (ClientProtocolException e) {
					e.printStackTrace();
					result = getContext().getString(R.string.client_protocol_error);
				}
				catch (IOException e) {
					e.printStackTrace();
					result = "Error";
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(pDialog!=null)
					pDialog.dismiss();
				
				
				if (result != null) {
					if (result.equals("")) {
						// Public-toggle rows: each row is tagged with its profile object and is
						// green when the profile is public.
						for (int i = 0; i < list.size(); i++) {
							TextView tv = new TextView(getContext());
				            tv.setPadding(10, 10, 10, 10);
				            tv.setTextSize(18);
				            tv.setText(list.get(i).name);
				            tv.setOnClickListener(new View.OnClickListener() {
				    			@Override
				    			public void onClick(View v) {
				    				onUpdateBProfile(v);
				    			}
				    		});
				            tv.setTag(list.get(i));
							
				            tv.setBackgroundColor( (list.get(i).isPublic ? Color.GREEN : Color.WHITE) );
				            bucaContainer.addView(tv);
				        }
						
						// Share-selection rows: each row is tagged with its ID string, which the
						// click handler uses as its key in selectedSearchProfiles.
						for (int i = 0; i < list.size(); i++) {
							TextView tv = new TextView(getContext());
				            tv.setPadding(10, 10, 10, 10);
				            tv.setTextSize(18);
				            tv.setText(list.get(i).name);
				            tv.setOnClickListener(new View.OnClickListener() {
				    			@Override
				    			public void onClick(View v) {
				    				v.setSelected(!v.isSelected());
				    				v.setBackgroundColor( (v.isSelected() ? Color.GREEN : Color.WHITE) );
				    				
				    				String key = (String) v.getTag();
				    				selectedSearchProfiles.put(key, v.isSelected());
				    			
				    			}
				    		});
				            tv.setTag(list.get(i)._ID);
				    		
				            // A new row is not selected, so every profile starts as unselected in
				            // the map.
				            selectedSearchProfiles.put((list.get(i)._ID),tv.isSelected());
				            // While a share is active, rows are coloured by the server's isShare
				            // flag, but their selection flags in the map stay false.
				            if (chkHour1.isChecked() || chkHour4.isChecked() || chkHour8.isChecked()) {
				            	tv.setBackgroundColor( (list.get(i).isShare ? Color.GREEN : Color.WHITE) );
				            }
				            bucaSearchContainer.addView(tv);
						}
						
						
						
						// Disables the share rows if a duration box is already checked.
						profileSearchBoxVisibility();
					}
					else {
						Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(getContext(), "Sorry have some problem", Toast.LENGTH_SHORT).show();
				}
			}
			
			private String extractJson(String content) throws JSONException {
				JSONArray jsonArr = new JSONArray(content);
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject json = jsonArr.getJSONObject(i);
					MyBProfile mbp = BUCAUtil.myBUCAJsonToObject(json);
					// Pending profiles are left out of the list, so they get neither row.
					if (!mbp.isPending) {
						list.add(mbp);
					}
				}
				return "";
			}
		};
		
		asyncTask.execute();
	}
	
	
	
	private void onUpdateBProfile(final View v) {
		
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
			private MyBProfile mbp;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", "Fetching MyBucas profile list...!");
				
				// The flag is flipped on the UI thread before the request, so the URL carries the
				// new value.
				mbp = (MyBProfile) v.getTag();
				mbp.isPublic = !mbp.isPublic;
			}
			
			@Override
			protected String doInBackground(Void... arg0) {
				
				StringBuilder sb = new StringBuilder();
    			sb.append("http://www.profile-service.example/jsonService/index.php");
    			sb.append("?action=update_bucaprofileplan");
    			sb.append( "&email=" );
    			sb.append( urlEncode(pref.getString("email", "")));
    			sb.append( "&profile_id=" );
    			sb.append( mbp._ID );
    			sb.append( "&is_public=" );
    			sb.append( mbp.isPublic ? "1" : "0" );
    			
    			String url = sb.toString();

				HttpRequests http = new HttpRequests();
				String result = "";
				
				try {
					http.httpGetRequest(url);
					
					result = extractJson(http.getContent());
				}
				catch (JSONException e) {
					e.printStackTrace();
					result = getContext().getString(R.string.json_parsing_error);
				}
				catch (ClientProtocolException e) {
					e.printStackTrace();
					result = getContext().getString(R.string.client_protocol_error);
				}
				catch (IOException e) {
					e.printStackTrace();
					result = "Error";
				}
				
				return result;
			}
			
			private String extractJson(String content) throws JSONException {
				JSONObject json = new JSONObject(content);
				
				// Maps the status to "failed", to "success", or to "" for any other value.
				return json.getString("status").equals("failed") ? "failed" : json.getString("status").equals("success") ? "success" : "";

			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(pDialog!=null)
					pDialog.dismiss();
				// Cleared after dismissal, so a later null check does not dismiss this dialog
				// again.
				pDialog = null;
				
				// On success, the row's colour follows the new flag. On failure, the flag is
				// flipped back, and the colour was never changed. Any other result is shown as a
				// toast just as it came back.
				if (result.equals("success")) {
					v.setBackgroundColor( (mbp.isPublic ? Color.GREEN : Color.WHITE) );
					result = "Profile updated successfully.";
				}
				else if (result.equals("failed")) {
					mbp.isPublic = !mbp.isPublic;
					result = "Unable to udpate profile";
				}

				Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
			}
		};
		
		asyncTask.execute();
	}

	/**
	 * Builds a JSON array with one object per device contact. Each object always has "name", and
	 * may have home, mobile, work, fax, email, notes, address, company and title when the contact
	 * data supplies them.
	 */
	public String readContacts() throws JSONException{
        // Query and loop over every contact
        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        
        JSONArray jContactArr = new JSONArray();
        // With no contacts the loop is skipped, and the result is the text of an empty array.
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                JSONObject json = new JSONObject();
                
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME));
                json.put("name", name);
                
                // HAS_PHONE_NUMBER holds a count stored as text; any value above zero triggers the
                // phone lookup.
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                	System.out.println("name : " + name + ", ID : " + id);
                    // get the phone number
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    
                    while (pCur.moveToNext()) {
                        String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                        int phoneType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        // Only the four listed phone types are kept. A later number of the same
                        // type overwrites an earlier one under the same key.
                        switch (phoneType) {
							case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: // 1
								json.put("home", phone);
								break;
							
							case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: // 2
								json.put("mobile", phone);
								break;
								
							case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: // 3
								json.put("work", phone);
								break;
							
							case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK: // 4
								json.put("fax", phone);
								break;
                        }
                    }
                    pCur.close();
                }
                Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                while (emailCur.moveToNext()) {
                    // Only the last non-empty email address is kept
                    String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    String emailType = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                   
                    if (!email.equals("")) {
						json.put("email", email);
					}
                }
                emailCur.close();
                
                // Get note.......
                String noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                String[] noteWhereParams = new String[]{id, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
                Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI, null, noteWhere, noteWhereParams, null);
                // Only the first note row is read; a null note is treated as empty and is not
                // stored.
                if (noteCur.moveToFirst()) {
                    String note = noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                    note = note == null ? "" : note.trim();
                    if (!note.equals("")) {
						json.put("notes", note);
					}
                }
                noteCur.close();
                
                
                String addrWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                String[] addrWhereParams = new String[]{id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
                Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI, null, addrWhere, addrWhereParams, null);
                StringBuilder sb = new StringBuilder();
                while(addrCur.moveToNext()){
                    StringBuilder addrSb = new StringBuilder();
                    String poBox = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                    
                    String stName = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                    if(stName!=null && !stName.equals("")){
                    	// Each non-empty part is appended with a trailing comma; for example, a
                    	// street and a city give "Main St,Springfield,".
                    	addrSb.append(stName+",");                    	
                    }
                    
                    String cityName = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                    if (cityName!=null && !cityName.equals("")) {
						addrSb.append(cityName+",");
					}
                    
                    String stateName = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                    if (stateName!=null && !stateName.equals("")) {
                    	addrSb.append(stateName+",");
					}
                    
                    String pinCode = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                    if (pinCode!=null && !pinCode.equals("")) {
                    	addrSb.append(pinCode+",");
					}
                    
                    String countryName = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                    if (countryName!=null && !countryName.equals("")) {
                    	addrSb.append(countryName+",");
					}
                    
                    int type = addrCur.getInt(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                    String address = addrSb.toString();
                    // The four listed address types all write the same "address" key, so the last
                    // non-empty one of those types wins.
                    switch (type) {
	                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
	                    	if (!address.equals("")) {
								json.put("address", address);
							}
	                    	break;
	                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
	                    	if (!address.equals("")) {
								json.put("address", address);
							}
	                    	break;
	                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
	                    	if (!address.equals("")) {
								json.put("address", address);
							}
	                    	break;
	                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
	                    	if (!address.equals("")) {
	                    		json.put("address", address);
							}
	                    	break;
                    }
                }
                addrCur.close();
                
                
                // Get organization
                String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                String[] orgWhereParams = new String[]{id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
                Cursor orgCur = cr.query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
                // Only the first organization row is used; Organization.DATA is its company
                // column.
                if (orgCur.moveToFirst()) {
                    String orgName = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                    String title = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                    if (orgName != null && !orgName.equals("")) {
						json.put("company", orgName);
					}
                    if (title != null && !title.equals("")) {
						json.put("title", title);
					}
                }
                orgCur.close();
                
                jContactArr.put(json);
            }
            
            
        }
        return jContactArr.toString();
    }
	
	protected void showErrMsg(String string) {
		// Shows a modal alert whose OK button only dismisses it.
		new AlertDialog.Builder(getContext())
		.setMessage(string)
		.setPositiveButton(android.R.string.ok, null)
		.create().show();
	}
}
