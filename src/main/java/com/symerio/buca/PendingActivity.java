/*
 * Shows the pending contacts of the active MyBUCA profile in a grid whose column count changes
 * with pinch gestures. onResume starts a GetUserList task that clears the shared user list,
 * downloads users for the stored email and profile ID, and hands them to the adapter. It skips
 * that reload only when returning from the left menu. createInitView sizes the columns from the
 * screen width and a card aspect ratio. The ScaleListener reuses that sizing whenever a pinch
 * changes the column count. onActivityResult routes left-menu choices to other screens.
 */
package com.symerio.buca;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.telveto.android.slideout.SlideoutActivity;
import com.symerio.buca.adapters.PendingListAdapter;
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

public class PendingActivity extends Activity {
	private SharedPreferences pref;
	private LayoutInflater inflater;
	private ActionBar actionBar;
	private TextView actionTitle;
	private PendingListAdapter adapter;
	private GridView gridView;
	private GetUserList getUserList;
	private List<Users> userList=new ArrayList<Users>();
	private static final int LEFT_PANEL_MENU=0;
	/**
	 * columnWidth and columnHeight are the card size in pixels given to the adapter; ratio is the
	 * card's height-to-width ratio, taken from the dimension resources and kept during resizing.
	 */
	private float columnWidth,defaultColumnWidth,ratio,columnHeight,oldcolumnWidth,tempWidth;
	/**
	 * isActivityResult is set when the left menu opens, so the next onResume skips one reload.
	 */
	private boolean isTablet=false,isActivityResult;
	private ScaleGestureDetector mScaleDetector;
	private Display display;
	private Point outDisplay=new Point();
	private float scale=1f;
	/**
	 * Column limits; createInitView overwrites all four for the device type before they are used.
	 */
	private int numColumn=4,initNumColumn=4,minNumColumn=1,maxNumColumn=4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pending);
		pref=PreferenceManager.getDefaultSharedPreferences(getContext());
		isTablet=CompatibilityUtil.isTablet(getContext());
		if(!isTablet){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		inflater=getLayoutInflater();
		View v=inflater.inflate(R.layout.actionbar2, null);
		actionTitle=(TextView)v.findViewById(R.id.title);
		actionTitle.setText(R.string.pending_contacts);
		v.findViewById(R.id.left_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isActivityResult=true;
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
		gridView=(GridView)findViewById(R.id.gridview);
		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
		gridView.setOnTouchListener(gridTouchListener);
		adapter=new PendingListAdapter(getContext());
		createInitView();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Phones are locked to portrait, so only tablets rebuild the grid for the new screen
		// width.
		if(isTablet){
		createInitView(); 
		}
	}
	/**
	 * Sets column limits per device type, resets the pinch state and sizes the columns so that the
	 * starting count fills the screen width.
	 */
	private  void createInitView(){
		if(isTablet){
			minNumColumn=2;
			maxNumColumn=4;
			numColumn=4;
			initNumColumn=4;
		}else{
			minNumColumn=1;
			maxNumColumn=3;
			numColumn=3;
			initNumColumn=3;
			MAX_SCALE=2f;
		}
		// Resetting the pinch state means the next gesture starts again from initNumColumn.
		prevNumColumn=0;
		mScaleFactor=1f;
		display=getWindowManager().getDefaultDisplay();
		display.getSize(outDisplay);
		columnWidth=getResources().getDimension(R.dimen.grid_card_size_width);
		columnHeight=getResources().getDimension(R.dimen.grid_card_size_height);
		oldcolumnWidth=columnWidth;
		defaultColumnWidth=columnWidth;
		ratio=columnHeight/columnWidth;
		// The screen width is divided as an int before the margin is taken off, e.g. 1080 px and 3
		// columns give 360, then 350 px wide and 350 times ratio high.
		tempWidth=outDisplay.x/numColumn;
		columnWidth=tempWidth-10f;
		columnHeight=(columnWidth*ratio);
		adapter.setNumColumns(numColumn);
		gridView.setAdapter(adapter);
		gridView.setNumColumns(numColumn);
		gridView.setColumnWidth((int)columnWidth);
		adapter.setResolution(columnWidth, columnHeight, scale);
		gridView.invalidateViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(isActivityResult){
			// do not refresh the list
			isActivityResult=false;
		}else{
			// refresh the list
			if(getUserList!=null){
				if(!getUserList.isCancelled()){
					getUserList.cancel(true);
				}
			}
			// a load cancelled above clears getUserList only later, in its onCancelled
			if(getUserList==null || getUserList.isCancelled()){
				getUserList=new GetUserList();
				getUserList.execute();
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(getUserList!=null){
			if(!getUserList.isCancelled()){
				getUserList.cancel(true);
			}
		}
	}
	
	/** LEFT MENU CALLBACK*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case LEFT_PANEL_MENU:
			if(resultCode==RESULT_OK){
				Bundle b=data.getExtras();
				int index=b.getInt("item_index");
				Intent intent=new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				switch(index){
				case 0: //SETTINGS
					intent.setClass(getContext(), SettingsActivity.class);
					startActivity(intent);
					break;
				case 1: // GO PREMIUM
					intent.setClass(getContext(), PremiumFeaturesActivity.class);
					startActivity(intent);
					break;
				case 2: //MY BUCA Profile
					// With no stored count the default of 1 opens the main tab screen directly.
					if(pref.getInt("mybuca_length", 1)==1){ // only default buca profile 
						intent.setClass(getContext(), BucaMainTabActivity.class);
					}else{ // more mybuca profile
						intent.setClass(getContext(), MyBucaProfileListActivity.class);
					}
					startActivity(intent);
					break;
				case 3: // TICKER BOARD
					intent.setClass(getContext(), TickerBoardActivity.class);
					startActivity(intent);
					break;
				case 4: // TAGS
					intent.setClass(getContext(), TagsActivity.class);
					startActivity(intent);
					break;
				case 6: //INVITED
					intent.setClass(getContext(), InvitedListActivity.class);
					startActivity(intent);
					break;
				}
			}
			break;
		}
	}

	/** prepare the slide-out of the side menu */
	protected void slideoutPrepare(int dp,int direction) {
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,getResources().getDisplayMetrics());
		SlideoutActivity.prepare(getContext(), R.id.activity_pending_container, (int) px,direction);
	}
	
	/**
	 * Loads the pending users into the shared userList; it clears getUserList when it finishes or
	 * is cancelled so that onResume can start a new load.
	 */
	private class GetUserList extends AsyncTask<Void, Void, String>{
		ProgressDialog pDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog=ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
			// The list is emptied on the UI thread before loading, so a reload never shows old
			// users next to new ones.
			userList.clear();
			adapter.notifyDataSetChanged();
		}
		@Override
		protected String doInBackground(Void... arg0) {
			String result=null;
			HttpRequests request=new HttpRequests();
			try{
				// Cancellation is checked before the request and for each parsed item, so a
				// cancelled load stops adding users early.
				if(isCancelled()){
					return result;
				}
				// profile_id comes from the preference that MyBucaProfileListActivity stores when
				// a profile is tapped; it is empty if none was chosen.
				String url="http://www.cardsapp.example/jsonService/index.php?action=get_usercontact_pending&email="+
				URLEncoder.encode(pref.getString("email", ""), "UTF-8")+
				"&profile_id="+
				pref.getString("MYBUCA_ID", "");
				request.httpGetRequest(url);
				result=extractJson(request.getContent());
				
			}catch(JSONException je){
				je.printStackTrace();
				result=getContext().getString(R.string.json_parsing_error);
			}catch(ClientProtocolException ce){
				ce.printStackTrace();
				result=getContext().getString(R.string.client_protocol_error);
			}catch(IOException ie){
				ie.printStackTrace();
				result="IO Error";
			}
			return result;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(pDialog!=null){
				pDialog.dismiss();
			}
			pDialog=null;
			// The check stops a cancelled task from clearing a newer task that onResume may
			// already have started.
			if(getUserList==this){
				getUserList=null;
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(pDialog!=null){
				pDialog.dismiss();
			}
			pDialog=null;
			if(result!=null){
				// Any users that were parsed are shown, even if the result carries an error text;
				// an empty result with no users shows the no_cards_pending message instead.
				if(userList.size()>0){
					adapter.setData(userList);
					adapter.notifyDataSetChanged();
				}else{
					if(result.equals("")){
						Toast.makeText(getContext(), getString(R.string.no_cards_pending), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
					}
				}
			}
			getUserList=null;
		}
		
		private String extractJson(String content) throws JSONException{
			String result=null;
			if(isCancelled()){
				return result;
			}
			// The service body "null" is treated as an empty list, not as a parse error.
			if(content.equals("null")){
				return "";
			}
			JSONArray jarr=new JSONArray(content);
			for(int i=0; i< jarr.length();i++){
				if(isCancelled()){
					return result;
				}
				JSONObject json=jarr.getJSONObject(i);
				Users user=BUCAUtil.jsonUserToUsers(json);
				userList.add(user);
			}
			return "";
		}
	}
	
	private PendingActivity getContext(){
		return this;
	}
	
	/** GRID VIEW TOUCH LISTENER - SCALING*/
	private View.OnTouchListener gridTouchListener=new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mScaleDetector.onTouchEvent(event);
			// Returning false leaves the touch to the grid as well, so it still scrolls and
			// handles taps while pinches are watched.
			return false;
		}
	};
	
	/** Scale listener*/
	private float mScaleFactor=1f;
	/**
	 * createInitView lowers MAX_SCALE to 2 on phones, which limits how far a pinch can change the
	 * column count.
	 */
	private float MIN_SCALE=.1f,MAX_SCALE=4f;
	private int prevNumColumn=0;
	/**
	 * Maps the running pinch factor to a column count. On a phone starting at 3 columns, a factor
	 * of 2.0 gives currentColumn 2 and 3-2=1 column, falling back to 1.5 gives currentColumn 1 and
	 * 3-1=2 columns, and a factor below 1 gives currentColumn 0, which restores 3 columns.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			mScaleFactor*=detector.getScaleFactor();
			mScaleFactor=Math.max(MIN_SCALE, Math.min(mScaleFactor, MAX_SCALE));	
			// Truncating to int means the layout changes only when the factor crosses a whole
			// number.
			int currentColumn=(int)mScaleFactor;
			if(prevNumColumn!=currentColumn){
				if(prevNumColumn>currentColumn && numColumn== minNumColumn){
					numColumn=initNumColumn-currentColumn;
				}else if(prevNumColumn>currentColumn){
					numColumn=initNumColumn+currentColumn;
				}else{
					numColumn=initNumColumn-currentColumn;
				}
				prevNumColumn=currentColumn;
				// An out-of-range count, e.g. 4-4=0 on a tablet at scale 4, leaves the grid
				// unchanged, but prevNumColumn is still updated.
				if(numColumn >= minNumColumn && numColumn <= maxNumColumn){
					gridView.setNumColumns(numColumn);
					adapter.setNumColumns(numColumn);
					tempWidth=outDisplay.x/numColumn;
					columnWidth=tempWidth-10f;
					gridView.setColumnWidth((int)columnWidth);
					columnHeight=(columnWidth*ratio);
					adapter.setResolution(columnWidth, columnHeight, scale);
					gridView.invalidateViews();
				}
			}
			return true;
		}
	}
	

}
