/*
 * Chooses the first screen from the default SharedPreferences and finishes at once, so it never
 * stays on the back stack.
 */
package com.symerio.buca;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * The launcher: with a stored session (the "email" and "user_id" that login and registration
 * write) it opens the main tabs, otherwise the sign-in screen.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		Intent intent;
		// Both keys must be set. An empty email, or the "-1" default that user_id takes when the
		// key is missing, sends the user to sign in.
		if (!pref.getString("email", "").equals("") && !pref.getString("user_id", "-1").equals("-1")) {
			intent = new Intent(this, BucaMainTabActivity.class);
		} else {
			intent = new Intent(this, SignInActivity.class);
		}
		startActivity(intent);
		finish();
	}
}
