/*
 * Shows the signed-in user's MyBUCA profiles in a list and makes the tapped one the active
 * profile. onCreate builds a custom action bar with two slide-out menu buttons, starts an
 * AsyncTask that downloads the profiles for the email stored in default SharedPreferences, and
 * binds the shared list to the adapter. The task fills its own list off the UI thread and copies
 * it into the adapter's list in onPostExecute. A tap writes the chosen profile's fields to
 * SharedPreferences for other screens to read. onActivityResult routes choices made in the left
 * menu to other screens.
 */
package com.symerio.buca;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telveto.android.slideout.SlideoutActivity;
import com.symerio.buca.adapters.MyBucaProfileListAdapter;
import com.symerio.buca.listeners.OnPurchasedBUCAListener;
import com.symerio.buca.model.MyBProfile;
import com.symerio.buca.util.BUCAUtil;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.HttpRequests;
import com.symerio.buca.util.L;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBucaProfileListActivity extends ListActivity implements OnPurchasedBUCAListener{
	private LayoutInflater inflater;
	private SharedPreferences pref;
	private ActionBar actionBar;
	private MyBucaProfileListAdapter adapter;
	/**
	 * Backing list owned by the adapter; the fetch task and onPuchasedBUCA only append to it on
	 * the UI thread and then notify the adapter.
	 */
	private List<MyBProfile> list=new ArrayList<MyBProfile>();
	private boolean isTablet=false;
	private ProgressDialog pDialog;
	private static final int LEFT_PANEL_MENU=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mybuca_profile_list);
		pref=PreferenceManager.getDefaultSharedPreferences(getContext());
		isTablet=CompatibilityUtil.isTablet(getContext());
		// Only non-tablets are locked to portrait; tablets may rotate.
		if(!isTablet){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		inflater=getLayoutInflater();
		View v=inflater.inflate(R.layout.actionbar2, null);
		TextView title=(TextView)v.findViewById(R.id.title);
		title.setText("MyBUCA Profiles List");
		// The left menu is started for a result so that onActivityResult can open whichever screen
		// the user picked there.
		v.findViewById(R.id.left_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slideoutPrepare(50,1);
				Intent intent=new Intent(getContext(),LeftMenuActivity.class);
				startActivityForResult(intent, LEFT_PANEL_MENU);
				overridePendingTransition(0,0);
			}
		});
		
		v.findViewById(R.id.right_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slideoutPrepare(50,2);
				Intent intent=new Intent(getContext(),LocalBucasActivity.class);
				startActivity(intent);
				overridePendingTransition(0,0);
			}
		});
		actionBar=getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(v, new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// The fetch starts before the adapter is created on the next lines; this works because
		// onPostExecute, which uses the adapter, runs on the UI thread only after onCreate has
		// returned.
		fetchBucaProfiles();
		ListView listView=getListView();
		adapter=new MyBucaProfileListAdapter(getContext(), R.layout.mybprofile_item, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long id) {
				// The chosen profile's fields go into default preferences so later screens can
				// read them; for example PendingActivity sends MYBUCA_ID as its profile_id. commit
				// writes them synchronously, so they are stored before the next screen starts.
				SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor editor=pref.edit();
				editor.putString("MYBUCA_ID", list.get(index)._ID);
				editor.putString("MYBUCA_NAME", list.get(index).name);
				editor.putString("CONTACTS_LENGTH", list.get(index).contacts);
				editor.putBoolean("IS_TICKER", list.get(index).tickers);
				editor.putBoolean("IS_PUBLIC", list.get(index).isPublic);
				editor.commit();
				Intent intent=new Intent(getContext(),BucaMainTabActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("change_profile", true);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// The menu reports its choice as an item_index extra; index 2 is this screen, so it does
		// nothing, and indexes outside 0 to 6 are ignored.
		case LEFT_PANEL_MENU:
			if(resultCode==RESULT_OK){
				Bundle b=data.getExtras();
				int index=b.getInt("item_index");
				Intent intent=new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				switch(index){
				case 0:  //SETTINGS
					intent.setClass(getContext(), SettingsActivity.class);
					startActivity(intent);
					break;
				case 1: //PREMIUM FEATURE
					intent.setClass(getContext(), PremiumFeaturesActivity.class);
					startActivity(intent);
					break;
				case 2:// MY BUCA PROFILE LIST
					break;
				case 3: //TICKERS
					intent.setClass(getContext(), TickerBoardActivity.class);
					startActivity(intent);
					break;
				case 4:// TAGS
					intent.setClass(getContext(), TagsActivity.class);
					startActivity(intent);
					break;
				case 5: //PENDING
					intent.setClass(getContext(), PendingActivity.class);
					startActivity(intent);
					break;
				case 6://INVITED
					intent.setClass(getContext(), InvitedListActivity.class);
					startActivity(intent);
					break;
				}
			}
			break;
		}
	}

	protected void slideoutPrepare(int dp,int direction) {
		// Converts dp to pixels for the slide-out offset, e.g. 50 dp at a density of 2.0 gives 100
		// px; the left button passes direction 1 and the right button passes 2.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,getResources().getDisplayMetrics());
		SlideoutActivity.prepare(getContext(), R.id.mybuca_profile_list_container, (int) px,direction);
	}
	protected void showMsg(String string){
		new AlertDialog.Builder(getContext()).setMessage(string)
		.setPositiveButton(android.R.string.ok, null).create().show();
	}
	private void fetchBucaProfiles(){
		
		new AsyncTask<Void, Void, String>(){
			// filled off the UI thread; the adapter's list takes them in onPostExecute
			private List<MyBProfile> fetched=new ArrayList<MyBProfile>();
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The dialog is kept in the activity field so onPostExecute can dismiss it.
				pDialog=ProgressDialog.show(getContext(), "", "Fetching MyBucas profile list...!");
			}
			@Override
			protected String doInBackground(Void... arg0) {
				HttpRequests request=new HttpRequests();
				String s=null;
				try{
					String url="http://www.cardsapp.example/jsonService/index.php?action=get_bucaprofileplan&email="+URLEncoder.encode(pref.getString("email", ""), "UTF-8");
					L.e("buca profile :: "+ url);
					request.httpGetRequest(url);
					// extractJson returns an empty string on success, so s is either empty or a
					// readable error message.
					s=extractJson(request.getContent());
				}catch(JSONException je){
					je.printStackTrace();
					s=getContext().getString(R.string.json_parsing_error);
				}catch(ClientProtocolException ce){
					ce.printStackTrace();
					s=getContext().getString(R.string.client_protocol_error);
				}catch(IOException ie){
					ie.printStackTrace();
					s="Error";
				}
				return s;
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(pDialog!=null) pDialog.dismiss();
				// An empty result means success and the fetched profiles are shown; any other text
				// is an error message shown as a toast, and null falls back to a generic message.
				if(result!=null){
					if(result.equals("")){
						list.addAll(fetched);
						adapter.notifyDataSetChanged();
					}else{
						Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getContext(), "Sorry have some problem", Toast.LENGTH_SHORT).show();
				}
			}
			
			private String extractJson(String content) throws JSONException{
				
				JSONArray jsonArr=new JSONArray(content);
				for(int i=0 ; i< jsonArr.length();i++){
					JSONObject json=jsonArr.getJSONObject(i);
					MyBProfile mbp=BUCAUtil.myBUCAJsonToObject(json);
					// Profiles the parser marks as pending are left out of the list.
					if(mbp.isPending){
						continue;
					}
					fetched.add(mbp);
				}
				return "";
			}
		}.execute();
	}
	
	private MyBucaProfileListActivity getContext(){
		return this;
	}

	@Override
	public void onPuchasedBUCA(String msg) {
		MyBProfile mb=new MyBProfile();
		// Adds a placeholder profile with only a name, numbered after the current list, e.g. with
		// 2 profiles it becomes "MyBuca 3".
		mb.name="MyBuca "+(list.size()+1);
		list.add(mb);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onFailed(String msg) {
		showErrorMsg(msg);
	}
	private void showErrorMsg(String msg){
		new AlertDialog.Builder(getContext()).setMessage(msg).setPositiveButton(android.R.string.ok, null).create().show();
	}
}
