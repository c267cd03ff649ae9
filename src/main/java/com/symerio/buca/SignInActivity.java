/*
 * Starts each sign-in route from a button. Username and password go to LoginTask, the register
 * button passes them on to RegisterActivity, and the Facebook button opens an FBSession whose
 * profile comes back through onProfileLoaded and is sent to RegisterTask. The LinkedIn button
 * hands over to Linkedin_OAuth_Login. The activity is the listener for all of these tasks, so
 * every success ends in startMainScreen and every failure in an OK dialog. The Facebook result
 * returns through onActivityResult, which must reach fbSession.
 */
package com.symerio.buca;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.facebook.Session;
import com.facebook.SessionState;
import com.symerio.buca.listeners.OnFacebookProfilelistener;
import com.symerio.buca.listeners.OnLoginListener;
import com.symerio.buca.listeners.OnRegisterListener;
import com.symerio.buca.model.Users;
import com.symerio.buca.tasks.FBSession;
import com.symerio.buca.tasks.HandlerFBStatus;
import com.symerio.buca.tasks.LoginTask;
import com.symerio.buca.util.CompatibilityUtil;
import com.symerio.buca.util.RegisterTask;

/**
 * Sign in with username and password, or with Facebook (registered as type F; an account that
 * exists counts as a login), or sign up with LinkedIn; each success opens the main tabs.
 */
public class SignInActivity extends Activity implements OnLoginListener, OnRegisterListener, OnFacebookProfilelistener {

	private EditText usernameView;
	private EditText passwordView;
	private FBSession fbSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		if (!CompatibilityUtil.isTablet(getContext())) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		usernameView = (EditText) findViewById(R.id.username);
		passwordView = (EditText) findViewById(R.id.password);

		findViewById(R.id.sign_in).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity is passed twice, as Context and as OnLoginListener, so the result
				// comes back to onLoginSuccess or onLoginFailed.
				new LoginTask(getContext(), getContext()).execute(usernameView.getText().toString().trim(), passwordView.getText().toString().trim());
			}
		});

		findViewById(R.id.register).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), RegisterActivity.class);
				// Whatever was typed, even empty text, is passed on as extras.
				intent.putExtra("username", usernameView.getText().toString().trim());
				intent.putExtra("password", passwordView.getText().toString().trim());
				startActivity(intent);
			}
		});

		findViewById(R.id.facebook_sign_in).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press builds a new session; the field keeps the latest one so
				// onActivityResult can hand it the login result.
				fbSession = new FBSession(getContext(), getContext());
				fbSession.initSessin();
			}
		});

		findViewById(R.id.linkedin_sign_in).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getContext(), Linkedin_OAuth_Login.class));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// fbSession is null until the Facebook button has been pressed, so before that results
		// only go to the super class.
		if (fbSession != null) {
			fbSession.onResponseHandle(requestCode, resultCode, data);
		}
	}

	@Override
	public void onLoginSuccess() {
		startMainScreen();
	}

	@Override
	public void onLoginFailed(String message) {
		showMessage(message);
	}

	@Override
	public void onProfileLoaded(Users user, Session session, SessionState state, Exception exception, HandlerFBStatus handler) {
		// RegisterTask uploads imagePath as a local file; the Facebook picture is a URL
		user.imagePath = "";
		String urlServer = "https://www.app.example/jsonService/index.php";
		// The activity is passed as the task's listener as well as its Context.
		new RegisterTask(getContext(), urlServer, "register", user, getContext(), 0).execute();
	}

	@Override
	public void onFBContactLoaded(String contacts, boolean hasContacts) {
	}

	@Override
	public void onLoginWithSync(String data) {
	}

	@Override
	public void onLoginWith(boolean isBUCAID) {
		// The isBUCAID flag is ignored: both kinds of success open the same screen.
		startMainScreen();
	}

	@Override
	public void onFailure(String errorMessage) {
		showMessage(errorMessage);
	}

	private void showMessage(String errorMessage) {
		new AlertDialog.Builder(getContext()).setMessage(errorMessage)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}

	private void startMainScreen() {
		Intent intent = new Intent(getContext(), BucaMainTabActivity.class);
		// CLEAR_TASK together with NEW_TASK empties the current task, so pressing back in the main
		// tabs does not return to sign-in.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private SignInActivity getContext() {
		return this;
	}
}
