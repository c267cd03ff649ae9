/*
 * Robolectric tests that drive the sign-in, registration, Facebook, LinkedIn, profile, logout and
 * account screens through the Backend class. They check the screens started, the preferences
 * stored and the server's records. The helpers wait for asynchronous work: nextStarted and
 * shownDialog poll with waitUntil until the next activity intent or a non-progress alert dialog
 * appears. Facebook and LinkedIn profiles are read from JSON files named by system properties, and
 * the @After method clears those and the active session. Usernames and e-mails get System.nanoTime
 * suffixes so that accounts never collide.
 */
package com.symerio.buca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.symerio.buca.backend.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in, register, Facebook, LinkedIn, the first BUCA ID, log out, the account; and registration's rules. */
public class AccountTest extends BucaTestBase {

	/**
	 * Holds the profile JSON files; JUnit deletes them after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearSignInStandIns() {
		// Cleared after every test so that a later test never signs in with an earlier test's
		// profile or session.
		System.clearProperty("facebook.profile");
		System.clearProperty("linkedin.profile");
		Session.setActiveSession(null);
	}

	/** A wrong password shows the server's error; the right one stores the session and opens the main tabs. */
	@Test
	public void signInWithPassword() throws Exception {
		// account comes from BucaTestBase. The assertions rely on it having the password "secret"
		// and the fields username, user_id and buca_id.
		JSONObject a = account("Bob Ray");
		SignInActivity signIn = start(SignInActivity.class, new Intent());
		type(signIn, R.id.username, a.getString("username"));
		type(signIn, R.id.password, "wrong");
		signIn.findViewById(R.id.sign_in).performClick();
		// The message is the server's own text, so this checks that it reaches the dialog
		// unchanged.
		assertEquals("Invalid username or password.", shadowOf(shownDialog()).getMessage().toString());

		type(signIn, R.id.password, "secret");
		signIn.findViewById(R.id.sign_in).performClick();
		assertStarted(BucaMainTabActivity.class, signIn);
		assertEquals(a.getString("user_id"), pref.getString("user_id", ""));
		assertEquals(a.getString("buca_id"), pref.getString("default_buca_id", ""));
		// Checks that the login request went over HTTPS, not only that it succeeded.
		assertTrue(Backend.lastOverHttps("login"));
	}

	/**
	 * Sign-in's register button carries username and password over; the form shows a camera photo (taken while the
	 * screen turned), keeps it when a second photo is cancelled, registers and opens the main tabs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void registerFromSignIn() throws Exception {
		// nanoTime makes the username unique, so reruns never hit an existing account.
		String username = "cara" + System.nanoTime();
		SignInActivity signIn = start(SignInActivity.class, new Intent());
		type(signIn, R.id.username, username);
		type(signIn, R.id.password, "pw123");
		signIn.findViewById(R.id.register).performClick();
		// Built from the intent that sign-in started, so the form receives the typed username and
		// password. The controller is kept so the screen can be recreated.
		ActivityController<RegisterActivity> form = Robolectric.buildActivity(RegisterActivity.class, nextStarted(signIn)).setup();
		RegisterActivity register = form.get();
		type(register, R.id.full_name, "Cara Diaz");
		type(register, R.id.email, username + "@example.com");
		type(register, R.id.phone, "555 0101");
		register.findViewById(R.id.photo).performClick();
		// Item 0 of the photo chooser starts the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = nextStarted(register);
		// Recreating while the camera intent is out checks that the form keeps the photo's target
		// across a configuration change. The result is delivered to the new instance.
		register = form.recreate().get();
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes the photo to the EXTRA_OUTPUT path the app chose, where a camera would write it.
		try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
			Bitmap taken = Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888);
			taken.eraseColor(Color.rgb(200, 30, 30));
			taken.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(register).receiveResult(camera, Activity.RESULT_OK, null);
		int shown = ((BitmapDrawable) ((ImageView) register.findViewById(R.id.photo)).getDrawable()).getBitmap().getPixel(0, 0);
		// JPEG shifts exact colours, so instead of the 200/30 written the test accepts red above
		// 150 and green below 80 in the top-left pixel.
		assertTrue(Integer.toHexString(shown), Color.red(shown) > 150 && Color.green(shown) < 80);
		register.findViewById(R.id.photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// A cancelled second capture must leave the first photo in place; the user_image check
		// below depends on it.
		shadowOf(register).receiveResult(nextStarted(register), Activity.RESULT_CANCELED, null);
		register.findViewById(R.id.register).performClick();

		assertStarted(BucaMainTabActivity.class, register);
		assertTrue(Backend.lastOverHttps("register"));
		// Logging in directly with the carried-over password proves that registration used it.
		assertTrue(Backend.call("action=login&username=" + username + "&password=pw123").contains("\"success\""));
		JSONObject me = ownRecord(username + "@example.com", pref.getString("MYBUCA_ID", ""));
		assertEquals("Cara Diaz", me.getString("name"));
		assertEquals("555 0101", me.getString("phone"));
		// Checks only that some image was stored, not its content.
		assertFalse(me.getString("user_image").isEmpty());
	}

	/** A picked picture that the device gives without a local file (a document id without a colon) leaves the form without a photo. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickedPictureWithoutAFileLeavesNoPhoto() {
		// Registers the provider under the authority media, so the screen's media queries get an
		// empty cursor.
		Robolectric.setupContentProvider(PicturesWithoutFiles.class, "media");
		RegisterActivity register = start(RegisterActivity.class, new Intent());
		register.findViewById(R.id.photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Item 1 opens the picker. The answer is a downloads document whose id, 42, has no colon.
		shadowOf(register).receiveResult(nextStarted(register), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.providers.downloads.documents/document/42")));
		register.findViewById(R.id.photo).performClick();
		// Reopening the chooser is how the test sees the photo state: two items means no photo is
		// set.
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount()); // no "Remove photo"
	}

	/** Registration's checks: each bad username, name or e-mail is marked on its field and nothing is sent. */
	@Test
	public void registrationChecksNameEmailAndUsername() {
		// Each row changes one field from an otherwise valid set, so only that field's check can
		// fire.
		Object[][] cases = { // username, name, email, field marked, message
				{ "", "Dan Fox", "dan@example.com", R.id.username, "Please enter username" },
				{ "dan fox", "Dan Fox", "dan@example.com", R.id.username, "Space not allow in Username" },
				{ "dan@fox", "Dan Fox", "dan@example.com", R.id.username, "Please remove @" },
				{ "1danfox", "Dan Fox", "dan@example.com", R.id.username, context.getString(R.string.invalid_username_character_msg) },
				{ "danfox", "", "dan@example.com", R.id.full_name, "Please enter your name" },
				{ "danfox", "Dan Fox 2", "dan@example.com", R.id.full_name, "Accept alphabets only" },
				{ "danfox", "Dan Fox", "", R.id.email, "Please enter email" },
				{ "danfox", "Dan Fox", "dan@example", R.id.email, "Please enter valid email address." } };
		RegisterActivity register = start(RegisterActivity.class, new Intent());
		// Set once; the password is valid for every row, so rows fail only on their own field.
		type(register, R.id.password, "pw");
		for (Object[] c : cases) {
			type(register, R.id.username, (String) c[0]);
			type(register, R.id.full_name, (String) c[1]);
			type(register, R.id.email, (String) c[2]);
			register.findViewById(R.id.register).performClick();
			EditText marked = (EditText) register.findViewById((Integer) c[3]);
			// The row's values lead the failure message so a broken case can be identified.
			assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[4], String.valueOf(marked.getError()));
		}
		assertNull(ShadowDialog.getLatestDialog()); // no registration was sent (it shows a progress dialog)
	}

	/** A taken e-mail: the server's refusal is shown and no session is stored. */
	@Test
	public void registeringATakenEmailShowsTheServersError() throws Exception {
		// Registers the e-mail first, so the second registration collides on it while its username
		// is new.
		JSONObject taken = account("Eve Gold");
		RegisterActivity register = start(RegisterActivity.class, new Intent());
		type(register, R.id.username, "eve" + System.nanoTime());
		type(register, R.id.password, "pw");
		type(register, R.id.full_name, "Eve Gold");
		type(register, R.id.email, taken.getString("email"));
		register.findViewById(R.id.register).performClick();
		// startsWith lets the server append detail after the fixed phrase.
		assertTrue(shadowOf(shownDialog()).getMessage().toString().startsWith("Email Already Registered"));
		assertNull(shadowOf(register).getNextStartedActivity());
		// No user_id means the failed response stored no session.
		assertFalse(pref.contains("user_id"));
	}

	/** Facebook signs a new user up (type F) and signs the same user in the next time. */
	@Test
	public void facebookSignsUpThenIn() throws Exception {
		String email = "fay" + System.nanoTime() + "@example.com";
		File profile = folder.newFile("facebook.json");
		// The JSON gives the fields the sign-up copies; the name and e-mail are checked on the
		// record below.
		Files.write(profile.toPath(), new JSONObject().put("id", "4711").put("name", "Fay Hill").put("email", email)
				.put("link", "http://facebook.example/fay").toString().getBytes(StandardCharsets.UTF_8));
		// Facebook sign-in reads its profile from the file this property names.
		System.setProperty("facebook.profile", profile.getPath());

		SignInActivity signIn = start(SignInActivity.class, new Intent());
		signIn.findViewById(R.id.facebook_sign_in).performClick();
		assertStarted(BucaMainTabActivity.class, signIn);
		String userId = pref.getString("user_id", "");
		JSONObject me = ownRecord(email, pref.getString("MYBUCA_ID", ""));
		assertEquals("F", me.getString("registerType"));
		assertTrue(Backend.lastOverHttps("register"));
		assertEquals("Fay Hill", me.getString("name"));

		// Clearing preferences signs the device out while the backend keeps the account. The
		// second click must therefore find the account and reuse the same user_id rather than
		// register again.
		pref.edit().clear().commit();
		SignInActivity again = start(SignInActivity.class, new Intent());
		again.findViewById(R.id.facebook_sign_in).performClick();
		assertStarted(BucaMainTabActivity.class, again);
		assertEquals(userId, pref.getString("user_id", ""));
	}

	/** Facebook's publish session: sharing the app on Facebook from the left menu shows the feed dialog; a cancelled login says so. */
	@Test
	public void facebookShareFromLeftMenu() throws Exception {
		File profile = folder.newFile("facebook.json");
		// Relaxed JSON with single quotes and unquoted names, which org.json accepts.
		Files.write(profile.toPath(), "{id: '4712', name: 'Lou Post'}".getBytes(StandardCharsets.UTF_8));
		System.setProperty("facebook.profile", profile.getPath());
		LeftMenuActivity menu = start(LeftMenuActivity.class, new Intent());
		// Counts earlier dialogs, so the wait and the check look only at the one this click opens.
		int shown = WebDialog.SHOWN.size();
		menu.findViewById(R.id.share_with_facebook).performClick();
		waitUntil(() -> WebDialog.SHOWN.size() > shown);
		assertEquals("feed", WebDialog.SHOWN.get(shown).getString("action"));

		// With no profile and no session the login cannot complete, which the screen reports as a
		// cancelled login.
		System.clearProperty("facebook.profile");
		Session.setActiveSession(null);
		menu.findViewById(R.id.share_with_facebook).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Log in cancelled", ShadowToast.getTextOfLatestToast());
	}

	/** LinkedIn sign-up imports the profile, education and experience, then takes a BUCA ID and opens the main tabs; the next sign-in syncs. */
	@Test
	public void linkedInSignUpImportsProfileAndAsksForBucaId() throws Exception {
		String email = "gil" + System.nanoTime() + "@example.com";
		File profile = folder.newFile("linkedin.json");
		// One education and one current position, so that both imported lists can be checked at
		// index 0.
		Files.write(profile.toPath(), ("{firstName: 'Gil', lastName: 'Hart', headline: 'Engineer', emailAddress: '" + email + "',"
				+ " educations: [{schoolName: 'Tech School', degree: 'BSc', startDate: {year: 2001}, endDate: {year: 2005}}],"
				+ " positions: [{title: 'Lead', company: {name: 'Acme'}, isCurrent: true, startDate: {year: 2010, month: 3}}]}")
				.getBytes(StandardCharsets.UTF_8));
		System.setProperty("linkedin.profile", profile.getPath());

		SignInActivity signIn = start(SignInActivity.class, new Intent());
		signIn.findViewById(R.id.linkedin_sign_in).performClick();
		Linkedin_OAuth_Login oauth = start(Linkedin_OAuth_Login.class, nextStarted(signIn));
		// true allows access on LinkedIn's page; false refuses it.
		answerLinkedIn(oauth, true);
		RegisterLinkedInActivity linkedIn = start(RegisterLinkedInActivity.class, nextStarted(oauth));
		String bucaId = "gil" + System.nanoTime();
		// Answers the BUCA ID prompt shown after the import; "Work" becomes the first profile's
		// name.
		enterBucaId(shownDialog(), bucaId, "Work");

		assertStarted(BucaMainTabActivity.class, linkedIn);
		assertTrue(Backend.lastOverHttps("register"));
		// The stored default is the typed ID with an @ prefix.
		assertEquals("@" + bucaId, pref.getString("default_buca_id", ""));
		JSONObject me = ownRecord(email, pref.getString("MYBUCA_ID", ""));
		assertEquals("Gil Hart", me.getString("name"));
		assertEquals("Engineer", me.getString("title"));
		assertEquals("Tech School", me.getJSONArray("education").getJSONObject(0).getString("school_name"));
		assertEquals("Acme", me.getJSONArray("experience").getJSONObject(0).getString("company_name"));
		assertEquals("Work", profiles(email).getJSONObject(0).getString("profile_name"));

		pref.edit().clear().commit(); // the next LinkedIn sign-in finds the account and syncs its profile
		Linkedin_OAuth_Login again = start(Linkedin_OAuth_Login.class, new Intent());
		answerLinkedIn(again, true);
		RegisterLinkedInActivity sync = start(RegisterLinkedInActivity.class, nextStarted(again));
		// Confirms the sync prompt; the request must be update_profile, not another register.
		shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertStarted(BucaMainTabActivity.class, sync);
		assertTrue(Backend.lastOverHttps("update_profile"));
	}

	/** Refused on LinkedIn's page: the screen says so, closes and opens nothing. */
	@Test
	public void linkedInRefusalClosesTheScreen() {
		Linkedin_OAuth_Login oauth = start(Linkedin_OAuth_Login.class, new Intent());
		answerLinkedIn(oauth, false);
		assertEquals(context.getString(R.string.linkedin_login_failed), ShadowToast.getTextOfLatestToast());
		// The screen finishes itself rather than waiting for Back.
		assertTrue(oauth.isFinishing());
		assertNull(shadowOf(oauth).getNextStartedActivity());
	}

	/** Allowed, but LinkedIn's profile cannot be read: the screen says so, closes and registers nothing. */
	@Test
	public void linkedInProfileNotReadClosesTheScreen() {
		Linkedin_OAuth_Login oauth = start(Linkedin_OAuth_Login.class, new Intent());
		answerLinkedIn(oauth, true);
		RegisterLinkedInActivity linkedIn = start(RegisterLinkedInActivity.class, nextStarted(oauth));
		// No linkedin.profile property is set, so there is no profile to read. The read completes
		// asynchronously, hence the wait for finish before reading the toast.
		waitUntil(linkedIn::isFinishing);
		assertEquals(context.getString(R.string.linkedin_login_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(linkedIn).getNextStartedActivity());
	}

	/** A new account without a BUCA ID is asked for one on the contacts list; the answer names its profile. */
	@Test
	public void firstProfileAsksForBucaId() throws Exception {
		String email = "hal" + System.nanoTime() + "@example.com";
		// Registers directly through Backend without a BUCA ID and then writes the session keys
		// the app keeps. The main tabs therefore start signed in with empty buca_id and
		// default_buca_id.
		JSONObject a = new JSONObject(Backend.call("action=register&email=" + email + "&password=pw&name=Hal"));
		pref.edit().putString("user_id", a.getString("user_id")).putString("email", email)
				.putString("MYBUCA_ID", a.getString("profile_id")).putString("buca_id", "").putString("default_buca_id", "").commit();
		start(BucaMainTabActivity.class, new Intent());
		String bucaId = "hal" + System.nanoTime();
		enterBucaId(shownDialog(), bucaId, "Home");
		// Waits for the prompt to close after the server answers, because the assertions below
		// need that answer stored.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		assertEquals("@" + bucaId, pref.getString("default_buca_id", ""));
		assertEquals("Home", pref.getString("MYBUCA_NAME", ""));
		assertEquals("Home", profiles(email).getJSONObject(0).getString("profile_name"));
	}

	/** Logout in the left menu forgets the push device on the backend (an e-mail with '&' too), clears the session and returns to the launcher. */
	@Test
	public void logoutFromLeftMenu() throws Exception {
		// Signs in with an e-mail that contains '&', which must be encoded in the request's query.
		signedInWithAmpersand("Ida Jones");
		// Registers a push device for this e-mail so that logout has one to remove.
		Backend.addDeviceId(me.getString("email"), "device-ida");
		BucaMainTabActivity main = start(BucaMainTabActivity.class, new Intent());
		main.getActionBar().getCustomView().findViewById(R.id.left_menu).performClick();
		LeftMenuActivity menu = start(LeftMenuActivity.class, nextStarted(main));
		ListView items = (ListView) menu.findViewById(R.id.listview);
		// Logout is the last menu item; the next line checks that before clicking.
		int logout = items.getCount() - 1;
		assertEquals(context.getString(R.string.logout), items.getItemAtPosition(logout));
		items.performItemClick(null, logout, logout);

		assertStarted(SplashActivity.class, menu);
		assertTrue(Backend.lastOverHttps("remove_device_id"));
		// Logout clears every preference, not just the session keys.
		assertTrue(pref.getAll().isEmpty());
		JSONObject other = account("Jo Kim");
		Backend.call("action=share_user_details&email=" + other.getString("email") + "&sender_profile_id="
				+ other.getString("profile_id") + "&user_id=" + me.getString("user_id") + "&note=hello");
		// A share to the logged-out user must not reach the removed device. This proves the
		// removal worked even with '&' in the e-mail.
		assertTrue(Backend.takePushes("device-ida").isEmpty());
	}

	/** Settings' Account shows the default BUCA ID; deleting the account removes it on the backend and logs out. */
	@Test
	public void accountShowsBucaIdAndDeletes() throws Exception {
		signedIn("Kai Lo");
		SettingsActivity settings = start(SettingsActivity.class, new Intent());
		settings.findViewById(R.id.account).performClick();
		AccountActivity account = start(AccountActivity.class, nextStarted(settings));
		assertEquals(me.getString("buca_id"), ((TextView) account.findViewById(R.id.bucaid)).getText().toString());

		account.findViewById(R.id.delete_account).performClick();
		// Confirms the delete prompt; a second dialog then reports the deletion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog deleted = shownDialog();
		assertEquals(context.getString(R.string.account_deleted), shadowOf(deleted).getMessage().toString());
		deleted.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertStarted(SplashActivity.class, account);
		assertTrue(Backend.lastOverHttps("delete_account"));
		// An empty profile list and a failed login show that the account is gone on the server.
		assertEquals("[]", Backend.call("action=get_bucaprofileplan&email=" + me.getString("email")));
		assertTrue(Backend.call("action=login&username=" + me.getString("username") + "&password=secret").contains("failed"));
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Waits for the next screen the activity starts and returns its intent. */
	private static Intent nextStarted(Activity from) {
		// Polls because the next screen may be started only after asynchronous work.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		// getNextStartedActivity consumes the intent, so each started screen is returned once.
		return shadowOf(from).getNextStartedActivity();
	}

	private static void assertStarted(Class<? extends Activity> screen, Activity from) {
		// Compares class names with the next started intent, consuming it.
		assertEquals(screen.getName(), nextStarted(from).getComponent().getClassName());
	}

	/** Waits until a dialog other than a progress dialog shows, and returns it. */
	private static AlertDialog shownDialog() {
		waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// ProgressDialog extends AlertDialog, so it is excluded; otherwise the wait would
			// return the spinner shown during a request.
			return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Answers the BUCA ID prompt (layout prompt_buca_id). */
	private static void enterBucaId(AlertDialog prompt, String bucaId, String profileName) {
		((EditText) prompt.findViewById(R.id.username)).setText(bucaId);
		((EditText) prompt.findViewById(R.id.profileName)).setText(profileName);
		// Both fields are filled before the positive button, so the click sends both values.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The backend's own record of the profile (name, card fields, photo, education, experience). */
	private static JSONObject ownRecord(String email, String profileId) throws Exception {
		// Returns the first entry of user_profile from the approved-contact query for this e-mail
		// and profile id.
		return new JSONObject(Backend.call("action=get_usercontact_approved&email=" + email + "&profile_id=" + profileId))
				.getJSONArray("user_profile").getJSONObject(0);
	}

	/** The device's pictures as the media store answers for them: none has a local file. */
	public static class PicturesWithoutFiles extends QueryOnlyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// An empty cursor with the requested columns: every media query finds no row, so no
			// file path can be read.
			return new MatrixCursor(projection);
		}
	}
}
