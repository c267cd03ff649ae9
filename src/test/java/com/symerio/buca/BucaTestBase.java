/*
 * Shared setup for the screen tests. A class-level hook starts the backend, and a per-test hook
 * fetches the application context and its default preferences. Helpers then register accounts with
 * Backend.call query strings and write the preference keys the app reads as a session. signedIn
 * sets me, which approved and contact read, so it must run before them. waitUntil drives the main
 * looper while polling, and holdBackground with backgroundDone blocks and then releases the serial
 * AsyncTask executor to mimic a slow network.
 */
package com.symerio.buca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.symerio.buca.backend.Backend;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.BUCAUtil;

import java.net.URLEncoder;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the backend replacement on loopback, a signed-in account, and waiting for the app's tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class BucaTestBase {
	/**
	 * Set anew before each test by setUpContext; pref is the application's default preferences,
	 * where signedIn writes the session.
	 */
	protected Context context;
	protected SharedPreferences pref;
	/** The signed-in account: email, user_id, profile_id, buca_id, password. */
	protected JSONObject me;

	@BeforeClass
	public static void startBackend() {
		// Runs before the first test of each class; accounts from earlier tests can stay on the
		// server, which is why account names get a nanoTime suffix.
		Backend.start();
	}

	@Before
	public void setUpContext() {
		context = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Registers a new account with one named profile on the backend and stores the session as login and the profile list leave it. */
	protected JSONObject signedIn(String name) throws Exception {
		return signedIn(account(name));
	}

	/** As signedIn, for a new account whose e-mail address holds an '&', as an address may. */
	protected JSONObject signedInWithAmpersand(String name) throws Exception {
		// The '&' is passed percent-encoded as %26 because account appends the mail end to the
		// query without encoding it.
		return signedIn(account(name, "%26co@example.com"));
	}

	private JSONObject signedIn(JSONObject account) throws Exception {
		me = account;
		// Writes the keys the app reads as its session: buca_id doubles as default_buca_id, the
		// profile id goes under MYBUCA_ID, and the name is always Work, matching the one profile
		// account creates. commit is synchronous, so a screen started next already sees the
		// values.
		pref.edit().putString("user_id", me.getString("user_id")).putString("email", me.getString("email"))
				.putString("buca_id", me.getString("buca_id")).putString("default_buca_id", me.getString("buca_id"))
				.putString("MYBUCA_ID", me.getString("profile_id")).putString("MYBUCA_NAME", "Work").commit();
		return me;
	}

	/** Registers a new account (unique e-mail, username and BUCA id) with one profile named Work, on the backend only. */
	protected static JSONObject account(String name) throws Exception {
		return account(name, "@example.com");
	}

	/** As account, with the e-mail's end after the unique name, as it goes into a query. */
	private static JSONObject account(String name, String mailEnd) throws Exception {
		// Lower-casing, removing spaces and appending System.nanoTime keeps e-mail, username and
		// BUCA id unique among tests sharing one backend; "Cat Reed" becomes catreed followed by
		// the nanosecond count.
		String unique = name.toLowerCase().replace(" ", "") + System.nanoTime();
		String email = unique + mailEnd;
		// The register answer supplies user_id and profile_id. Only spaces in the name are
		// encoded, as %20, so a name holding other reserved query characters would not reach the
		// backend intact.
		JSONObject a = new JSONObject(Backend.call("action=register&email=" + email + "&username=" + unique
				+ "&password=secret&name=" + name.replace(" ", "%20")));
		// The BUCA id is sent with a leading @, and the returned object keeps that form in
		// buca_id.
		Backend.call("action=create_bucaid&email=" + email + "&profile_id=" + a.getString("profile_id") + "&buca_id=@" + unique
				+ "&profile_name=Work");
		// put returns the same object, so a comes back holding the registration answer plus the
		// values only the test knows.
		return a.put("buca_id", "@" + unique).put("username", unique).put("password", "secret");
	}

	/** My profile and contacts as the backend lists them (get_usercontact_approved). */
	protected JSONObject approved() throws Exception {
		// The e-mail is URL-encoded here, unlike in account, so an address holding '&' survives
		// the query.
		return new JSONObject(Backend.call("action=get_usercontact_approved&email=" + URLEncoder.encode(me.getString("email"), "UTF-8")
				+ "&profile_id=" + me.getString("profile_id")));
	}

	/** Adds the other account's profile to one's contacts, as from the directory, and returns the contact as listed. */
	protected Users contact(JSONObject other) throws Exception {
		Backend.call("action=add_usercontact_search&email=" + URLEncoder.encode(me.getString("email"), "UTF-8") + "&profile_id=" + me.getString("profile_id")
				+ "&search_user_id=" + other.getString("user_id") + "&search_profile_id=" + other.getString("profile_id"));
		// The new contact is found by matching BUCA ids in the approved list; if none matches, the
		// add did not take effect and the test fails.
		JSONArray list = approved().getJSONArray("contact_list");
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString("buca_id").equals(other.getString("buca_id")))
				return BUCAUtil.jsonUserToUsers(list.getJSONObject(i));
		throw new AssertionError("contact not added");
	}

	/** The account's profiles as the backend lists them (get_bucaprofileplan). */
	protected static JSONArray profiles(String email) throws Exception {
		return new JSONArray(Backend.call("action=get_bucaprofileplan&email=" + email));
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup takes the activity through create, start and resume and makes it visible, so the
		// returned screen is ready for clicks.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Runs the main looper, letting the app's background tasks finish, until the condition holds (twenty seconds at most). */
	protected static void waitUntil(BooleanSupplier condition) {
		// Each round idles the main looper so posted results run, tests the condition, then sleeps
		// 20 ms so background threads progress; the 20000 ms deadline allows about a thousand
		// rounds.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt is rethrown unchecked, so callers need not declare it.
				throw new RuntimeException(e);
			}
		}
	}

	/** Holds the app's background tasks until backgroundDone: a slow network. */
	protected static CompletableFuture<Void> holdBackground() {
		CompletableFuture<Void> hold = new CompletableFuture<Void>();
		// The serial executor runs one task at a time, so this blocking task keeps every AsyncTask
		// queued after it from starting until hold is completed.
		AsyncTask.SERIAL_EXECUTOR.execute(hold::join);
		return hold;
	}

	/** Lets the held tasks run and waits for them without running the main looper, where their results wait. */
	protected static void backgroundDone(CompletableFuture<Void> hold) {
		hold.complete(null);
		// Completing hold ends the blocking join. The empty task queued here finishes only after
		// every task ahead of it has run, so join returns when they are all done, while their
		// main-thread results stay posted for the test to idle.
		CompletableFuture.runAsync(() -> {
		}, AsyncTask.SERIAL_EXECUTOR).join();
	}

	/** Taps a form's date or time button and answers the picker it opens: year, month (0-11), day, or hour, minute. */
	protected static void pick(View button, int... value) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		// The picker is told apart by its type, and value is read as three or two numbers to
		// match; pick(button, 2019, 0, 15) sets 15 January 2019, because months count from 0.
		if (picker instanceof DatePickerDialog)
			((DatePickerDialog) picker).updateDate(value[0], value[1], value[2]);
		else
			((TimePickerDialog) picker).updateTime(value[0], value[1]);
		((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The last idle lets the form take in the picked value before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Plays LinkedIn's authorization page, which the screen must show: the user allows (LinkedIn calls
	 * the callback back with a verifier) or refuses (with oauth_problem).
	 */
	protected static void answerLinkedIn(Linkedin_OAuth_Login screen, boolean allow) {
		// The page is the first child of the content view. Once it has loaded a URL, the
		// oauth_token parameter is read from that URL and the whole URL is checked to be the
		// authorization address plus that token.
		WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
		String token = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("oauth_token");
		assertEquals(LinkedInOAuthServiceImpl.AUTHORIZATION_URL + token, shadowOf(page).getLastLoadedUrl());
		// The callback URL is handed straight to the screen's WebViewClient, as a redirect from
		// the page would be; the verifier is built from the token, so token abc gives allowed-abc.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "buca-linkedin://callback?oauth_token=" + token
				+ (allow ? "&oauth_verifier=allowed-" + token : "&oauth_problem=user_refused"));
	}

	/** A content provider that only answers queries: the device's contacts or calls that a test gives the app. */
	public abstract static class QueryOnlyProvider extends ContentProvider {
		/**
		 * Returning true reports a successful start. The write methods below do nothing and report
		 * no uri or zero rows, so any write the app makes leaves the provider's data unchanged.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
