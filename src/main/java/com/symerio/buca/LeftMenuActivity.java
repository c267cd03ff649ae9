/*
 * The left slide-out menu activity. It places LeftMenuFragments in the slide-out area and offers
 * methods the fragment calls to pick an entry or to share the app. onItemSelected returns the
 * index and closes the menu. Sharing goes through a plain-text share intent or through FBSession,
 * whose login result comes back via onActivityResult and ends in one of the OnFBPostLogin
 * callbacks.
 */
package com.symerio.buca;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.telveto.android.slideout.SlideoutActivity;
import com.symerio.buca.fragments.LeftMenuFragments;
import com.symerio.buca.listeners.OnFBPostLogin;
import com.symerio.buca.tasks.FBSession;

/**
 * The left slide-out menu. The caller reads the chosen entry from the result extra "item_index":
 * 0 Settings, 1 Premium, 2 MyBUCA profiles, 3 Ticker board, 4 Tags, 5 Pending, 6 Invitations.
 */
public class LeftMenuActivity extends SlideoutActivity implements OnFBPostLogin {

	private FBSession fbSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is added only on a fresh start, because after recreation the fragment
		// manager restores it and adding it again would stack a second menu.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.slideout_placeholder, new LeftMenuFragments()).commit();
		}
	}

	public void onItemSelected(int index) {
		Intent data = new Intent();
		data.putExtra("item_index", index);
		setResult(RESULT_OK, data);
		finish();
	}

	public void shareOnFacebook() {
		fbSession = new FBSession(getContext(), getContext());
		fbSession.initPostSession();
	}

	public void shareOnTwitter() {
		Intent intent = shareIntent();
		intent.setPackage("com.twitter.android");
		// If no activity in that package can take the intent, the package is cleared and any app
		// that shares text can open it.
		if (intent.resolveActivity(getPackageManager()) == null) {
			intent.setPackage(null);
		}
		startActivity(intent);
	}

	public void shareWithContact() {
		startActivity(Intent.createChooser(shareIntent(), getString(R.string.start_share_with)));
	}

	private Intent shareIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_msg));
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (fbSession != null) {
			// Every result is passed to the session, since its login may have run a screen for a
			// result.
			fbSession.onPostResponseHandle(requestCode, resultCode, data);
		}
	}

	@Override
	public void onFBPostLoginSuccess() {
		Bundle params = new Bundle();
		params.putString("description", getString(R.string.share_app_msg));
		// The feed dialog opens with the active session only after login has succeeded.
		WebDialog webDialog = new WebDialog.Builder(getContext(), Session.getActiveSession(), "feed", params).build();
		webDialog.show();
	}

	@Override
	public void onFBPostLoginFailed(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
	}

	private LeftMenuActivity getContext() {
		return this;
	}
}
