package com.symerio.buca;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.symerio.buca.model.UserCallLog;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.CompatibilityUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ConversationActivity extends Activity {

	private boolean isTablet = false;
	private SharedPreferences pref;
	private ActionBar actionBar;
	private LayoutInflater inflater;
	private List<UserCallLog> list = new ArrayList<UserCallLog>();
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
			user = extra.getParcelable("user");
			if (!user.work_no.equals("")) {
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
	}

	private ConversationActivity getContext() {
		return ConversationActivity.this;
	}
}
