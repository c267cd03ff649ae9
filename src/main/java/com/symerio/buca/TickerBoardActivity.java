/*
 * Shows a ticker board built from the user's contacts' ticker entries. getAllTicker fetches them
 * in the background and turns each into an HTML line holding the ticker text, the buca id and how
 * long ago it was created. Then tickerRunnable adds one scrolling row every three seconds.
 * tickerList, index and counter are shared between the task's onPostExecute and the runnable. The
 * action bar buttons prepare a slide-out and open the left menu, whose result onActivityResult
 * maps to an activity, or the local bucas screen.
 */
package com.symerio.buca;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telveto.android.slideout.SlideoutActivity;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.HttpRequests;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TickerBoardActivity extends Activity {

	/**
	 * Request code for the left menu, matched in onActivityResult.
	 */
	private static final int LEFT_PANEL_MENU = 0;
	private ActionBar actionBar;
	private LayoutInflater inflater;
	private TextView actionTitle;
	private LinearLayout parent_layout;
	private SharedPreferences pref;
	private boolean isTablet = false;
	private List<String> tickerList = new ArrayList<String>();
	private Handler handle = new Handler();
	/**
	 * counter holds the number of entries and index the next one to show; both are set in
	 * onPostExecute and index is advanced by tickerRunnable.
	 */
	private int counter, index;
	/**
	 * Width in pixels, which tickerRunnable compares against the length of the markup string.
	 */
	private float screenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticker_board);
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		isTablet = CompatibilityUtil.isTablet(getContext());
		if(!isTablet){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Display the custom actionbar
		inflater = this.getLayoutInflater();
		View v = inflater.inflate(R.layout.actionbar2, null);
		actionTitle = (TextView)v.findViewById(R.id.title);
		actionTitle.setText(R.string.ticker);
		// Action Bar left side menu click listener
		View slideButton = v.findViewById(R.id.left_menu);
		slideButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Show left side slidable panel
				slideoutPrepare(50, 1);
				Intent intent = new Intent(getContext(), LeftMenuActivity.class);
				// Use result to know the selected item
				startActivityForResult(intent, LEFT_PANEL_MENU);
				// Disable default transition animation
				overridePendingTransition(0, 0);
			}
		});
		// Right side slide button click listener
		View rightButton = v.findViewById(R.id.right_menu);
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				slideoutPrepare(50, 2);
				Intent intent = new Intent(getContext(), LocalBucasActivity.class);
				startActivity(intent);
				// Disable default transition animation
				overridePendingTransition(0, 0);
			}
		});
		actionBar = this.getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(v, new ActionBar.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// Container for the ticker rows
		parent_layout = (LinearLayout)findViewById(R.id.ticker_list_container);
		// We need display size for getting ticker width
        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
		screenWidth = outSize.x; 
		// Get all tickers from server
		getAllTicker();
	}

	/**
	 * Loads the ticker entries of the user's contacts from the server
	 */
	private void getAllTicker(){
		new AsyncTask<Void, Void, String>(){
			
			ProgressDialog pDialog;
			// Kept across loop iterations, so an entry without "buca_id" reuses the id from the
			// entry before it.
			String bID = "";
			String timeInterval = "0";
			// Used for both "created_date" and "server_time"; a mismatch raises ParseException,
			// which doInBackground turns into "Error".
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				StringBuilder sb = new StringBuilder("http://api.service.example/jsonService/index.php");
				sb.append("?action=get_usercontact_ticker")
					.append("&email=")
					.append(Uri.encode(pref.getString("email", "")));
				String url = sb.toString();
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
				} catch (ParseException e) {
					e.printStackTrace();
					errMsg = "Error";
				}
				return errMsg;
			}
			
			private String extractJson(String content) throws JSONException, ParseException {
				JSONArray jarr = new JSONArray(content);
				for(int i=0; i<jarr.length(); i++){
					StringBuilder sb = new StringBuilder();
					JSONObject json = jarr.getJSONObject(i);
					timeInterval = "";
					if(json.has("buca_id")){
						bID = json.getString("buca_id");
					}
					if(json.has("created_date")){
						String date = json.getString("created_date");
						String serverTime = json.getString("server_time");
						// Example: for [A, zero-date entry, B] only A is added; the zero-date
						// entry and everything after it are dropped.
						if(date.equals("0000-00-00 00:00:00")){
							// Stop reading at an entry without updates
							timeInterval = "No Updates";
							return "";
						} else {
							Date serverDate = format.parse(serverTime);
							Date createdDate = format.parse(date);
							// Example: a diff of 93,784,000 ms splits into 1 day, 2 h, 3 min and 4
							// s. The largest non-zero unit wins, giving "1 Days".
							long diff = serverDate.getTime() - createdDate.getTime();
							Calendar calendar = Calendar.getInstance();
							calendar.add(Calendar.MILLISECOND, (int) -diff);
							// Break the difference into units
							long diffSeconds = diff / 1000 % 60;
							long diffMinutes = diff / (60 * 1000) % 60;
							long diffHours = diff / (60 * 60 * 1000) % 24;
							long diffDays = diff / (24 * 60 * 60 * 1000);
							String time = String.valueOf(diffSeconds) + " Sec";
							if (diffMinutes > 0) {
								time = String.valueOf(diffMinutes) + " Min";
							}
							if (diffHours > 0) {
								time = String.valueOf(diffHours) + " Hours";
							}
							if (diffDays > 0) {
								time = String.valueOf(diffDays) + " Days";
							}
							// The ticker text and the id are HTML-escaped, so the only tags
							// Html.fromHtml interprets are the font colour and bold added here.
							timeInterval = new StringBuilder(TextUtils.htmlEncode(json.getString("ticker"))).append(" <font color='#47c900'>")
							.append(TextUtils.htmlEncode(bID)).append("</font> - <b>")
							.append(time).append(" ago</b>").toString();
							sb.append(timeInterval).append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
						}
					}
					// An entry without "created_date" still adds a row, holding an empty string.
					tickerList.add(sb.toString());
				}
				return "";
			}

			@Override
			protected void onPostExecute(String msg) {
				// Remove progress dialog
				if(pDialog != null){
					pDialog.dismiss();
				}
				// Make object null
				pDialog = null;
				index = -1;
				counter = tickerList.size();
				// With index at -1 the first test only holds for a negative size, so this branch
				// runs exactly when no entries were loaded.
				if((counter - 1) < index || counter <= 0){
					// No ticker to display
					String tweet = getString(R.string.no_ticker_display);
					final int start = tweet.indexOf("here");
					final int len = tweet.length();
					SpannableString spannable = new SpannableString(tweet);
					ClickableSpan clickSpan = new ClickableSpan() {
								
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(getContext(), PremiumFeaturesActivity.class);
									startActivity(intent);
								}
							};
					// Makes the text from the first "here" up to one character before the end
					// clickable, opening PremiumFeaturesActivity.
					spannable.setSpan(clickSpan, start, (len-1), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					TextView tv = (TextView)getLayoutInflater().inflate(R.layout.ticker_item, null);
					tv.setSingleLine(false);
					tv.setSelected(true);
					tv.setText(spannable);
					// Without LinkMovementMethod the ClickableSpan would not receive taps.
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					parent_layout.addView(tv);
				} else {
					index = 0;
					// Shows the first row at once on the main thread; later rows are chained by
					// the runnable itself.
					handle.post(tickerRunnable);
				}
			}
		}.execute();
	}

	private Runnable tickerRunnable = new Runnable() {

		@Override
		public void run() {
			// Each run adds a new row for the entry at index; rows already added stay.
			TextView tv = (TextView)getLayoutInflater().inflate(R.layout.ticker_item, null);
			StringBuilder ticker = new StringBuilder(tickerList.get(index));
			tv.setSelected(true);
			parent_layout.addView(tv);
			int textLength;
			// Appends the entry again, with a 30-character separator, until the markup length
			// reaches screenWidth. Example: width 720 and a 200-character entry grow
			// 200→430→660→890, so four copies.
			do{
				tv.setText(Html.fromHtml(ticker.toString()));
				textLength = ticker.length();
				if(screenWidth > textLength){
					// Repeat ticker
					ticker.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
							.append(tickerList.get(index));
					tv.setText(Html.fromHtml(ticker.toString()));
				} else {
					break;
				}
			} while (true);
			// Update index
			index += 1;
			// With counter 3, rows appear at 0, 3 and 6 seconds; after the last one any pending
			// post is removed.
			if((counter - 1) >= index){
				handle.postDelayed(tickerRunnable, 3000);
			} else {
				handle.removeCallbacks(tickerRunnable);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){

		case LEFT_PANEL_MENU:
			if(resultCode == RESULT_OK){
				// Only the values 0, 1, 2, 4, 5 and 6 start an activity; any other index does
				// nothing.
				int index = data.getExtras().getInt("item_index");
				// Start the selected activity
				Intent intent = new Intent();
				// Brings an existing instance of the target activity to the front instead of
				// stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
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
					// When the stored "mybuca_length" is 1, or absent (default 1),
					// BucaMainTabActivity opens; any other value opens the profile list.
					if(pref.getInt("mybuca_length", 1) == 1){
						intent.setClass(getContext(), BucaMainTabActivity.class);
					} else {
						intent.setClass(getContext(), MyBucaProfileListActivity.class);
					}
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
				}
			}
			break;
		}
	}

	/**
	 * Converts dp to pixels with the display density (50 dp at density 2.0 is 100 px) and passes
	 * that size to SlideoutActivity.prepare with this screen's container id.
	 */
	protected void slideoutPrepare(int sliderSize, int slideFrom) {
		// Convert dp to px
		int dimen = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sliderSize, getResources().getDisplayMetrics());
		SlideoutActivity.prepare(getContext(), R.id.activity_ticker_board_container, dimen, slideFrom);
	}

	private TickerBoardActivity getContext(){
		return this;
	}
}
