/*
 * Shows users in a GridView that starts with a list loaded from a web service and can be replaced
 * by search results. Pinch gestures change the number of columns within a range that depends on
 * tablet or phone. createInitView fixes the layout from the screen width, and both background
 * tasks refresh the shared userList through the adapter. DefaultData runs on creation and whenever
 * the page becomes visible, while SearchTask runs when the keyboard's search action is used.
 */
package com.symerio.buca.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.FloatMath;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.symerio.buca.R;
import com.symerio.buca.adapters.BucadexAdapter;
import com.symerio.buca.model.Users;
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

public class BucadexFragment extends Fragment{
	private static final String TAG = BucadexFragment.class.getSimpleName();
	
	private GridView gridView;
	private BucadexAdapter adapter;
	private Display display;
	private List<Users> userList = new ArrayList<Users>();
	private DefaultData defaultData;
	private SearchTask searchTask;
	private ProgressBar progressBar;
	
	/**
	 * ratio is height over width from the card dimensions. It keeps cards in proportion each time
	 * the width is recomputed.
	 */
	private float columnWidth, columnHeight, ratio;
	private float baseColumnWidth, oldcolumnWidth;
	private View root;
	
	private ScaleGestureDetector mScaleDetector;
	private float tempWidth;
	private Point outDisplay = new Point();
	/**
	 * Stays at 1.0; it is passed to the adapter with every new size.
	 */
	private float scale = 1.0f;
	
	/**
	 * numColumn is the current column count. initNumColumn is the base that the pinch steps are
	 * added to or subtracted from.
	 */
	private int numColumn = 4, initNumColumn = 4;
	private ProgressDialog pDialog;
	private SharedPreferences pref;
	
	private boolean isTablet;
	
	/**
	 * Bounds for a pinch change. createInitView resets them to 2–4 on tablets and 1–3 on phones.
	 */
	private int minNumColumn = 1;
	private int maxNumColumn = 4;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		root = inflater.inflate(R.layout.activity_bucadex, null);
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		isTablet = CompatibilityUtil.isTablet(getContext());
		
		progressBar = (ProgressBar) root.findViewById(R.id.progress);
		
		gridView = (GridView) root.findViewById(R.id.gridview);
		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
		// Touches go to the scale detector first, so pinches can change the column count.
		gridView.setOnTouchListener(gridTouchListener);
		adapter = new BucadexAdapter(getContext(), R.layout.bucadex_item, userList);
		gridView.setAdapter(adapter);
		
		//Search
		final EditText searchEdit = (EditText) root.findViewById(R.id.search);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean action = false;
				String searchText = v.getText().toString().trim();
				// Blank input and any action other than search return false, leaving the event to
				// default handling.
				if(!searchText.equals("")){
					if(actionId == EditorInfo.IME_ACTION_SEARCH){
						InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						onSearching(searchText);
						action = true;
					}
				}
				
				return action;
			}
			
		});
		//Search
		
		createInitView();		
		// Starts the first load once the views and adapter exist, since DefaultData uses both.
		getDefaultData();
		
		return root;
	}
	
	@Override
	public void setMenuVisibility(boolean visibility) {
		super.setMenuVisibility(visibility);
		
		// Reloads whenever this page becomes visible after its view exists. getDefaultData skips
		// the load if one is already running.
		if(visibility && root != null) getDefaultData();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation changes alter the display width, so the columns and their size are
		// recomputed.
		createInitView();		
	}
	
	private void createInitView(){
		//adjust gridview
    	if(isTablet){
		    numColumn = 4;
		    initNumColumn = 4;
		    minNumColumn = 2;
		    maxNumColumn = 4;
			
		}else{
			minNumColumn = 1;
		    maxNumColumn = 3;
		    numColumn = 3;
		    initNumColumn = 3;
		    // Only the phone branch lowers MAX_SCALE. On tablets the field keeps its earlier
		    // value, which starts at 4.
		    MAX_SCALE = 2.0f;
		}
    	// Resets the pinch state so the next gesture starts again from the base column count.
    	prevNumColumn = 0;
    	mScaleFactor = 1.0f;
    	
    	display = getActivity().getWindowManager().getDefaultDisplay();
    	display.getSize(outDisplay);
		
		columnWidth = getResources().getDimension(R.dimen.grid_card_size_width) ;
		columnHeight = getResources().getDimension(R.dimen.grid_card_size_height);
		oldcolumnWidth = columnWidth;
		baseColumnWidth = columnWidth;
		ratio = columnHeight/columnWidth;
		
		// outDisplay.x and numColumn are both ints, so the division truncates. For example, 1080 /
		// 3 gives 360, then 350 after the 10-pixel margin, and the height is 350 × ratio.
		tempWidth = outDisplay.x/numColumn;
		columnWidth = tempWidth - (10.0f);
		columnHeight = columnWidth * ratio;
		adapter.setNumColumns(numColumn);
		// Setting the adapter again makes the grid rebuild its cells at the new size.
		gridView.setAdapter(adapter);
		gridView.setNumColumns(numColumn);
		gridView.setColumnWidth((int) columnWidth);
		
		adapter.setResolution(columnWidth, columnHeight, scale);
		gridView.invalidateViews();
	}
	
    static final int NONE = 0;
    static final int ZOOM = 1;

    PointF start = new PointF();
    int mode = NONE;
    PointF mid = new PointF();
    float oldDist = 0f;
    private View.OnTouchListener gridTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the grid still scroll and handle item touches after the
			// detector has seen the event.
			mScaleDetector.onTouchEvent(event);
			
			return false;
		}
	};
	
	protected void onSearching(String searchText) {
		// A running search is cancelled before a new one starts, so only the newest query fills
		// the list.
		if(searchTask != null && !searchTask.isCancelled()) searchTask.cancel(true);
		
		searchTask = new SearchTask();
		searchTask.execute(searchText);
	}

	private void getDefaultData(){
    	// Only one load runs at a time. onPostExecute clears defaultData so later calls can start
    	// another.
    	if(defaultData == null){
    		defaultData = new DefaultData();
    		defaultData.execute();
    	}
    }
	
	/**
	 * Returns the host activity, which is null while the fragment is detached.
	 */
	public Activity getContext(){
		return getActivity();
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    	@Override
    	@SuppressLint("NewApi")
    	public boolean onScale(ScaleGestureDetector detector) {
    		// The factor builds up over the whole gesture and is clamped to the range from
    		// MIN_SCALE to MAX_SCALE.
    		mScaleFactor *= detector.getScaleFactor();
    		mScaleFactor = Math.max(MIN_SCALE, Math.min(mScaleFactor, MAX_SCALE));
    		
    		// The truncated factor is the step. Columns change only when the step changes. On a
    		// phone with a base of 3, growing past 1.0 gives 2 columns and reaching 2.0 gives 1.
    		// Shrinking back to 1.5 while at the minimum gives 3 − 1 = 2, and falling below 1.0
    		// gives 3 + 0 = 3.
    		int column = (int)mScaleFactor;
    		if(prevNumColumn != column){
    			if(prevNumColumn > column && numColumn == minNumColumn){
    				numColumn = initNumColumn - column;
    			}else if(prevNumColumn > column){
					numColumn = initNumColumn + column;
				}else{
					numColumn = initNumColumn - column;
				}
    			
    			prevNumColumn = column; //for checking change in scale factor
    			
    			//Check numColumn is within the range
    			if(numColumn < minNumColumn || numColumn > maxNumColumn){
					return true;
				}
    			
    			gridView.setNumColumns(numColumn);
		    	adapter.setNumColumns(numColumn);
		    	// Same sizing as createInitView: the integer screen width divided by the columns,
		    	// less 10 pixels, with the height scaled by ratio.
		    	tempWidth = outDisplay.x/numColumn;
		    	columnWidth = tempWidth - (10.0f);
	    	    gridView.setColumnWidth((int) columnWidth);
	    	    columnHeight = columnWidth * ratio;
	            adapter.setResolution(columnWidth, columnHeight, scale);
	    	    gridView.invalidateViews();
    		}
	    	
    		return true;
    	}

    }
	
	/**
	 * Loads the default user list. The list is cleared before the request and refilled from
	 * tempList once the request finishes.
	 */
	private class DefaultData extends AsyncTask<Void, Void, String>{
		private List<Users> tempList = new ArrayList<Users>();

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		if(progressBar.getVisibility() == View.GONE) progressBar.setVisibility(View.VISIBLE);
    		
    		userList.clear();
    		adapter.notifyDataSetChanged();
    	}
		
		@Override
		protected String doInBackground(Void... params) {
			String responseStr = "";
			
			HttpRequests httpRequests = new HttpRequests();
			try{
				// The stored email is URL-encoded as UTF-8 into the query string. An empty email
				// is sent if none has been saved.
				final String urlStr = new StringBuffer("http://www.service-host.example/jsonService/index.php")
				.append("?action=default_global")
				.append("&email=").append(URLEncoder.encode(pref.getString("email", ""), "UTF-8"))
				.toString();
				httpRequests.httpGetRequest(urlStr);
				responseStr = extractJson(httpRequests.getContent());
			}catch(ClientProtocolException e){
				// Each failure is turned into a message string. onPostExecute only appends
				// tempList, whatever the string holds.
				e.printStackTrace(); responseStr = getContext().getString(R.string.client_protocol_error);
			}catch(UnsupportedEncodingException e){
				e.printStackTrace(); responseStr = "Unsupported encoding error";
			}catch(IOException e){
				e.printStackTrace(); responseStr = getContext().getString(R.string.io_error);
			}catch(JSONException e){
				e.printStackTrace(); responseStr = getContext().getString(R.string.json_parsing_error);
			}
			
			return responseStr;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(progressBar.getVisibility() == View.VISIBLE) progressBar.setVisibility(View.GONE);
			
			userList.addAll(tempList);
			adapter.notifyDataSetChanged();
			// Clearing the reference lets getDefaultData start a new load later.
			defaultData = null;
		}
		
		//for getting data from server
    	private String extractJson(String json) throws JSONException{
			String result = "";
			// The body is parsed as an array unless it contains both "status" and "failed". In
			// that case it is read as an object and its "error" value is returned. A body that is
			// not valid JSON throws JSONException.
			if(!json.contains("status") || !json.contains("failed")){
				JSONArray jarr = new JSONArray(json);
				for(int i=0; i < jarr.length(); i++){
					Users user = BUCAUtil.jsonUserToUsers(jarr.getJSONObject(i));
					tempList.add(user);
				}
			}else{
				JSONObject jobj = new JSONObject(json);
				result = jobj.getString("error");
			}
			
			return result;
		}
	}
	
	/**
	 * Runs one search. A modal progress dialog is shown, and the grid is cleared while the request
	 * is in flight.
	 */
	private class SearchTask extends AsyncTask<String, Void, String>{
		private List<Users> tempList = new ArrayList<Users>();
		
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		pDialog = ProgressDialog.show(getContext(), getString(R.string.searching), getString(R.string.please_wait));
    		userList.clear(); adapter.notifyDataSetChanged();
    		
    		// Clears any users left over, so the results hold only this search's users.
    		tempList.clear();
    	}
		
		@Override
		protected String doInBackground(String... params) {
			String responseStr = "";
			
			HttpRequests httpRequests = new HttpRequests();
			try{
				// Sends the query together with the stored email. getContent is then read as the
				// JSON response.
				httpRequests.onSearch(params[0], pref.getString("email", ""));
				responseStr = extractJson(httpRequests.getContent());
			}catch(ClientProtocolException e){
				e.printStackTrace(); responseStr = getContext().getString(R.string.client_protocol_error);
			}catch(UnsupportedEncodingException e){
				e.printStackTrace(); responseStr = "Error";
			}catch(IOException e){
				e.printStackTrace(); responseStr = "Error";
			}catch(JSONException e){
				e.printStackTrace(); responseStr = getContext().getString(R.string.json_parsing_error);
			}
			
			return responseStr;
		}
		
		private String extractJson(String json) throws JSONException{
			String result = "";
			// Same parsing rule as DefaultData. An empty array returns "" and leaves tempList
			// empty.
			if(!json.contains("status") || !json.contains("failed")){
				JSONArray jarr = new JSONArray(json);
				for(int i=0; i < jarr.length(); i++){
					Users user = BUCAUtil.jsonUserToUsers(jarr.getJSONObject(i));
					tempList.add(user);
				}
			}else{
				JSONObject jobj = new JSONObject(json);
				result = jobj.getString("error");
			}
			
			return result;
		}
    	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Cleared again here, so the grid shows only these results.
			userList.clear(); adapter.notifyDataSetChanged();
			
			if(tempList.size() > 0){
				for(Users user : tempList) userList.add(user);
				
				adapter.notifyDataSetChanged();
			}else{
				// When nothing is found, the returned message is shown instead. After an empty
				// array that message is "".
				Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
			}
			
			// Resets the columns and the zoom state, so every search result starts at the base
			// layout.
			createInitView();
			
			// Only dismiss depends on the null check. pDialog is set to null in every case.
			if(pDialog != null) pDialog.dismiss(); pDialog = null;
			// Drops the finished task so onSearching no longer treats it as active.
			searchTask = null;
		}
	}
	
	/**
	 * Shared with ScaleListener. prevNumColumn holds the last step, and mScaleFactor holds the
	 * running pinch factor.
	 */
	private float prevNumColumn = 0;
	private float mScaleFactor = 1.f;
	/**
	 * Lower clamp for the running factor. Factors below 1.0 truncate to step 0.
	 */
	private float MIN_SCALE = 0.1f;
	private float MAX_SCALE = 4.f;
	
	
	@SuppressWarnings("unused")
	private float spacing(MotionEvent event) {
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return FloatMath.sqrt(x * x + y * y);
	}
	
	@SuppressWarnings("unused")
	private void midPoint(PointF point, MotionEvent event) {
	   float x = event.getX(0) + event.getX(1);
	   float y = event.getY(0) + event.getY(1);
	   point.set(x / 2, y / 2);
	}
}
