/*
 * Shows the device call-log entries for one contact's phone numbers. onCreate joins the contact's
 * non-empty work, mobile and home numbers into a comma-separated string. getCallLogs turns that
 * string into a parameterised IN query against the system call log and maps each row into a
 * UserCallLog. The filled list is handed to CallLogAdapter once, after loading, so the screen does
 * not update on its own.
 */
package com.symerio.buca;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.symerio.buca.adapters.CallLogAdapter;
import com.symerio.buca.model.UserCallLog;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.CompatibilityUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationActivity extends Activity {

	private boolean isTablet = false;
	private SharedPreferences pref;
	private ActionBar actionBar;
	private LayoutInflater inflater;
	private List<UserCallLog> list = new ArrayList<UserCallLog>();
	/**
	 * Example: work "111", empty mobile and home "333" give "111,333".
	 */
	private String numbers = "";
	private Users user = new Users();
	private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);

		pref = PreferenceManager.getDefaultSharedPreferences(getContext());

		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			// When extras are present, they must hold a "user" parcel whose three number fields
			// are non-null.
			user = extra.getParcelable("user");
			if (!user.work_no.equals("")) {
				// Work and mobile numbers keep a trailing comma; String.split drops trailing empty
				// strings, so "111,222," still yields just two numbers.
				numbers = user.work_no + ",";
			}
			if (!user.mobile_no.equals("")) {
				numbers += user.mobile_no + ",";
			}
			if (!user.home_no.equals("")) {
				numbers += user.home_no;
			}
		}

		isTablet = CompatibilityUtil.isTablet(getContext());
		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		inflater = getLayoutInflater();
		View actionView = inflater.inflate(R.layout.actionbar2, null);
		TextView title = (TextView) actionView.findViewById(R.id.title);
		title.setText("Conversation");
		View leftMenu = actionView.findViewById(R.id.left_menu);
		leftMenu.setVisibility(View.GONE);
		View back = actionView.findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		View rightMenu = actionView.findViewById(R.id.right_menu);
		rightMenu.setVisibility(View.GONE);
		View done = actionView.findViewById(R.id.done);
		done.setVisibility(View.GONE);
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionView, new ActionBar.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		getCallLogs();
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(new CallLogAdapter(getContext(), R.layout.call_log_item, list));
	}

	/**
	 * Reads the calls with the contact's work, mobile and home numbers, newest first.
	 */
	private void getCallLogs() {
		// One placeholder per number: three numbers give "?,?,?", bound to args so the numbers
		// never enter the SQL text. With no numbers, split returns one empty string, so the query
		// asks for entries whose number is empty.
		String[] args = numbers.split(",");
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			in.append(i == 0 ? "?" : ",?");
		}
		Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION },
				CallLog.Calls.NUMBER + " IN (" + in + ")", args, CallLog.Calls.DATE + " DESC");
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			UserCallLog log = new UserCallLog();
			log.phone = cursor.getString(0);
			// The three known call types get labels; any other type is stored as its raw numeric
			// value in text form.
			switch (cursor.getInt(1)) {
				case CallLog.Calls.INCOMING_TYPE:
					log.callType = "Incoming";
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					log.callType = "Outgoing";
					break;
				case CallLog.Calls.MISSED_TYPE:
					log.callType = "Missed";
					break;
				default:
					log.callType = cursor.getString(1);
					break;
			}
			log.callDate = sdf.format(new Date(cursor.getLong(2)));
			// The call log stores duration in seconds, so this holds a plain count of seconds,
			// e.g. "75".
			log.callDuration = String.valueOf(cursor.getLong(3));
			list.add(log);
		}
		cursor.close();
	}

	private ConversationActivity getContext() {
		return ConversationActivity.this;
	}
}
