/*
 * Exercises the contact details screen. Each test signs in, registers a second account with chosen
 * card fields, adds it as a contact through the backend and opens the screen with the extras the
 * list passes. Helpers reach into whichever fragment fills the detail container, read or confirm
 * the latest dialog, and take the next activity the screen started. Tests then click tabs, edit
 * forms, pickers and action buttons. They check both what the screen shows and what the backend
 * keeps, including the errors shown once the contact has been deleted on the server.
 */
package com.symerio.buca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerio.buca.backend.Backend;
import com.symerio.buca.fragments.DigitalCardFragment;
import com.symerio.buca.fragments.EditAboutFragment;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.BUCAUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A contact's details screen, opened from the contacts list. */
public class ContactDetailsTest extends BucaTestBase {

	/** Sets card fields of an account's profile, as its owner's own edits do. */
	private static void card(JSONObject account, String fields) throws Exception {
		// fields is appended as it stands, so it must begin with '&' and be URL-encoded already,
		// as in "&summary=Builds%20bridges".
		Backend.call("action=update_about_profile&email=" + account.getString("email") + "&profile_id="
				+ account.getString("profile_id") + fields);
	}

	/** Adds another account with these card fields to my contacts, as the directory does; returns it as the contacts list hands it on. */
	private Users contact(JSONObject other, String fields) throws Exception {
		// The card fields are set before the contact is added, so the listed contact already
		// carries them.
		card(other, fields);
		return contact(other);
	}

	/** Opens the details screen with the extras the contacts list gives it. */
	private static ContactDetailsActivity open(Users user) {
		// The contact travels as a Parcelable extra, with index fixed at 1 and the contact's own
		// e-mail alongside.
		return start(ContactDetailsActivity.class, new Intent().putExtra("user", (Parcelable) user).putExtra("index", 1)
				.putExtra("email", user.email));
	}

	private static Fragment shown(Activity screen) {
		// Idling first lets the fragment transaction from a tab click commit, so the lookup finds
		// the tab just chosen.
		shadowOf(Looper.getMainLooper()).idle();
		return screen.getFragmentManager().findFragmentById(R.id.detail_container);
	}

	/** A view of the tab shown in the detail container (its ids repeat those of the screen's header). */
	private static View inTab(Activity screen, int id) {
		return shown(screen).getView().findViewById(id);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog was shown or the latest one was dismissed, so waitUntil can
		// poll before a dialog appears.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	/** Presses the positive button of the latest dialog. */
	private static void ok() {
		// Idling after the click lets what the button's listener posts, such as a finish or a
		// result, take effect before the next check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent started(Activity screen) {
		// Each call consumes the next started intent, so consecutive calls return different
		// launches, and null once none is left.
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void showsAContactInFourTabs() throws Exception {
		signedIn("Ann Lee");
		// The card gets a summary, a phone and a Twitter link. The tabs then show each part, the
		// missing LinkedIn link stays disabled, and the digital card shows the phone with a W:
		// prefix.
		Users bob = contact(account("Bob Stone"), "&summary=Builds%20bridges&phone=555-0101&link_twitter=http://t.example/bob");
		ContactDetailsActivity screen = open(bob);
		assertEquals("Bob Stone", text(screen.findViewById(R.id.full_name)));
		assertEquals("Builds bridges", text(inTab(screen, R.id.summary)));
		screen.findViewById(R.id.user_contacts).performClick();
		assertEquals("555-0101", text(inTab(screen, R.id.work_number)));
		screen.findViewById(R.id.user_social).performClick();
		assertTrue(inTab(screen, R.id.twitter_link).isEnabled());
		assertFalse(inTab(screen, R.id.linkedin_link).isEnabled());
		screen.findViewById(R.id.user_card).performClick();
		assertTrue(shown(screen) instanceof DigitalCardFragment);
		assertEquals("W:555-0101", text(inTab(screen, R.id.phone)));
	}

	@Test
	public void editsAContactsAboutAndContactsAndTheBackendKeepsThem() throws Exception {
		signedIn("Ann Lee");
		Users bob = contact(account("Bob Stone"), "");
		ContactDetailsActivity screen = open(bob);
		// edit_details turns the shown tab into edit fields and done_details sends them. The BUCA
		// id is typed without @ and comes back from the backend with one.
		inTab(screen, R.id.edit_details).performClick();
		((EditText) inTab(screen, R.id.bucaid)).setText("bob.stone");
		((EditText) inTab(screen, R.id.summary)).setText("Bridge builder");
		inTab(screen, R.id.done_details).performClick();
		waitUntil(() -> "Profile updated successfully.".equals(ShadowToast.getTextOfLatestToast()));
		screen.findViewById(R.id.user_contacts).performClick();
		inTab(screen, R.id.edit_details).performClick();
		((EditText) inTab(screen, R.id.mobile_number)).setText("555-0199");
		inTab(screen, R.id.done_details).performClick();
		// The contacts tab counts as saved once the field has turned back from an EditText into
		// plain text showing the new number.
		waitUntil(() -> "555-0199".equals(text(inTab(screen, R.id.mobile_number))) && !(inTab(screen, R.id.mobile_number) instanceof EditText));

		JSONObject held = approved().getJSONArray("contact_list").getJSONObject(0);
		assertEquals("@bob.stone", held.getString("buca_id"));
		assertEquals("Bridge builder", held.getString("summary"));
		assertEquals("555-0199", held.getString("mobile"));
		// Leaving the screen returns the edited contact in the result intent under user, with both
		// edits in it.
		screen.onBackPressed();
		Users back = shadowOf(screen).getResultIntent().getParcelableExtra("user");
		assertEquals("Bridge builder", back.summary);
		assertEquals("555-0199", back.mobile_no);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aContactsCardGetsANewPhotoAndKeepsItOnTheNextEdit() throws Exception {
		signedIn("Ann Lee");
		ContactDetailsActivity screen = open(contact(account("Bob Stone"), ""));
		screen.findViewById(R.id.user_card).performClick();
		inTab(screen, R.id.edit_details).performClick();
		inTab(screen, R.id.photo).performClick();
		// Item 0 of the photo menu starts the camera, and its EXTRA_OUTPUT uri names the file the
		// screen reads afterwards.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = started(screen);
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null); // the camera gave back no picture
		// The first result arrives while the file holds no image; only after a real 40x30 PNG is
		// written does a second result give the screen a photo to upload.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		inTab(screen, R.id.done_details).performClick();
		waitUntil(() -> "Profile updated successfully.".equals(dialogMessage()));
		ok();
		// The image is fetched from the URL the backend stores and compared byte for byte with the
		// file, so the upload must send the file unchanged.
		String url = approved().getJSONArray("contact_list").getJSONObject(0).getString("contact_image");
		try (InputStream served = new URL(url).openStream()) {
			assertArrayEquals(Files.readAllBytes(photo.toPath()), served.readAllBytes());
		}
		waitUntil(() -> ((ImageView) inTab(screen, R.id.photo)).getDrawable() != null);

		// A second edit that changes only the title must leave the stored contact_image at the
		// same URL.
		inTab(screen, R.id.edit_details).performClick();
		((EditText) inTab(screen, R.id.title)).setText("Builder");
		inTab(screen, R.id.done_details).performClick();
		waitUntil(() -> "Profile updated successfully.".equals(dialogMessage()));
		JSONObject held = approved().getJSONArray("contact_list").getJSONObject(0);
		assertEquals("Builder", held.getString("title"));
		assertEquals(url, held.getString("contact_image"));
	}

	@Test
	public void editFormsRejectBadInputWithoutSending() throws Exception {
		signedIn("Ann Lee");
		Users bob = contact(account("Bob Stone"), "");
		ContactDetailsActivity screen = open(bob);
		inTab(screen, R.id.edit_details).performClick();
		EditText bucaId = (EditText) inTab(screen, R.id.bucaid);
		// Bad input shows an error on its field and sends nothing. The cases are a leading @, then
		// Bob with the invalid-character message, then a cut-off e-mail, then a website that is
		// not a URL.
		bucaId.setText("@bob");
		inTab(screen, R.id.done_details).performClick();
		assertEquals("Please remove @", bucaId.getError().toString());
		bucaId.setText("Bob");
		inTab(screen, R.id.done_details).performClick();
		assertEquals(screen.getString(R.string.invalid_bucaid_character_msg), bucaId.getError().toString());

		screen.findViewById(R.id.user_contacts).performClick();
		inTab(screen, R.id.edit_details).performClick();
		EditText email = (EditText) inTab(screen, R.id.email), website = (EditText) inTab(screen, R.id.website);
		email.setText("bob@");
		inTab(screen, R.id.done_details).performClick();
		assertEquals("Invalid Email ID", email.getError().toString());
		email.setText("bob@example.com");
		website.setText("not a url");
		inTab(screen, R.id.done_details).performClick();
		assertEquals("Invalid url", website.getError().toString());
		// No toast after idling, and the original e-mail still on the backend, show that none of
		// the forms was sent.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(bob.email, approved().getJSONArray("contact_list").getJSONObject(0).getString("email"));
	}

	@Test
	public void ownProfileOpensInEditFormsWithoutContactActions() throws Exception {
		signedIn("Ann Lee");
		// The user's own profile comes from user_profile, not contact_list. Opened on this screen,
		// it shows the About edit form at once, hides delete and resync, and makes the phone
		// button invisible.
		Users mine = BUCAUtil.jsonUserToUsers(approved().getJSONArray("user_profile").getJSONObject(0));
		ContactDetailsActivity screen = open(mine);
		assertTrue(shown(screen) instanceof EditAboutFragment);
		assertEquals(View.GONE, screen.findViewById(R.id.delete_contact).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.sync_contacts).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.phone_btn).getVisibility());
		((EditText) inTab(screen, R.id.summary)).setText("Runs the team");
		inTab(screen, R.id.done_details).performClick();
		waitUntil(() -> "Profile updated successfully.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Runs the team", approved().getJSONArray("user_profile").getJSONObject(0).getString("summary"));
	}

	@Test
	public void addsAndEditsAContactsWorkAndEducation() throws Exception {
		signedIn("Ann Lee");
		Users bob = contact(account("Bob Stone"), "");
		// One education record exists beforehand, so the education list has a row to edit, while
		// the experience list starts empty and shows a No records toast.
		Backend.call("action=create_contact_education&contact_id=" + bob.ID + "&school_name=Tech&degree=BSc");
		ContactDetailsActivity screen = open(bob);
		inTab(screen, R.id.experience).performClick();
		// Activities a screen starts are not launched by themselves here, so each one is built
		// from the intent the screen started.
		WorkEducationListActivity works = start(WorkEducationListActivity.class, started(screen));
		waitUntil(() -> "No records".equals(ShadowToast.getTextOfLatestToast()));
		works.findViewById(R.id.add).performClick();
		Intent toAdd = started(works);
		AddExperienceActivity add = start(AddExperienceActivity.class, toAdd);
		((EditText) add.findViewById(R.id.company_name)).setText("Stone Works");
		((EditText) add.findViewById(R.id.position)).setText("Engineer");
		// Month 0 is January, so 2019, 0, 15 is stored as 2019-01-15, as checked below.
		pick(add.findViewById(R.id.start_duration), 2019, 0, 15);
		add.findViewById(R.id.done).performClick();
		waitUntil(() -> "Profile updated successfully".equals(dialogMessage()));
		ok();
		// The add screen's result is fed back to the list by hand, after which the list holds one
		// row.
		shadowOf(works).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals(1, ((ListFragment) shown(works)).getListAdapter().getCount());
		JSONObject job = new JSONArray(Backend.call("action=get_contact_experience&contact_id=" + bob.ID)).getJSONObject(0);
		assertEquals("Stone Works", job.getString("company_name"));
		assertEquals("Engineer", job.getString("position"));
		assertEquals("2019-01-15", job.getString("start_date_exp"));

		inTab(screen, R.id.education).performClick();
		WorkEducationListActivity schools = start(WorkEducationListActivity.class, started(screen));
		ListFragment list = (ListFragment) shown(schools);
		waitUntil(() -> list.getListAdapter().getCount() == 1);
		list.getListView().performItemClick(null, 0, 0);
		AddEducationActivity edit = start(AddEducationActivity.class, started(schools));
		((EditText) edit.findViewById(R.id.degree_name)).setText("MSc");
		// Month 5 is June, so 2005, 5, 30 becomes year_of_study 2005-06-30.
		pick(edit.findViewById(R.id.end_duration), 2005, 5, 30);
		edit.findViewById(R.id.done).performClick();
		waitUntil(() -> "Profile updated successfully".equals(dialogMessage()));
		JSONObject school = new JSONArray(Backend.call("action=get_contact_education&contact_id=" + bob.ID)).getJSONObject(0);
		assertEquals("MSc|2005-06-30", school.getString("degree") + "|" + school.getString("year_of_study"));

		// Once the contact is deleted on the server, saving its records shows a not-found dialog,
		// and each edit screen stays open.
		Backend.call("action=delete_usercontact&contact_id=" + bob.ID);
		edit.findViewById(R.id.done).performClick();
		waitUntil(() -> "Education not found".equals(dialogMessage()));
		ok();
		assertFalse(edit.isFinishing());
		((ListFragment) shown(works)).getListView().performItemClick(null, 0, 0);
		AddExperienceActivity editJob = start(AddExperienceActivity.class, started(works));
		editJob.findViewById(R.id.done).performClick();
		waitUntil(() -> "Experience not found".equals(dialogMessage()));
		ok();
		assertFalse(editJob.isFinishing());
	}

	@Test
	public void workAndEducationListsLeftWhileLoadingCloseQuietly() throws Exception {
		signedIn("Ann Lee");
		ContactDetailsActivity screen = open(contact(account("Bob Stone"), ""));
		// Background tasks are held while each list is opened and destroyed at once, so their
		// results arrive after the screen is gone; releasing them and idling must then finish
		// without an exception.
		CompletableFuture<Void> slowNetwork = holdBackground();
		for (int list : new int[] { R.id.experience, R.id.education }) {
			inTab(screen, list).performClick();
			Robolectric.buildActivity(WorkEducationListActivity.class, started(screen)).setup().destroy();
		}
		backgroundDone(slowNetwork);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savesANoteOnAContactAndShowsTheServersAnswerWhenItFails() throws Exception {
		signedIn("Ann Lee");
		Users bob = contact(account("Bob Stone"), "");
		ContactDetailsActivity screen = open(bob);
		screen.findViewById(R.id.user_social).performClick();
		EditText notes = (EditText) inTab(screen, R.id.notes);
		// Focusing the notes field alone makes the save button visible.
		notes.requestFocus();
		assertEquals(View.VISIBLE, inTab(screen, R.id.done_details).getVisibility());
		notes.setText("Met at the fair");
		inTab(screen, R.id.done_details).performClick();
		waitUntil(() -> "Note updated successfully.".equals(dialogMessage()));
		assertEquals("Met at the fair", approved().getJSONArray("contact_list").getJSONObject(0).getString("notes"));

		// After the server-side delete, the second save shows the server's own error message.
		Backend.call("action=delete_usercontact&contact_id=" + bob.ID);
		notes.setText("Call back");
		inTab(screen, R.id.done_details).performClick();
		waitUntil(() -> "Contact not found".equals(dialogMessage()));
	}

	@Test
	public void callsTextsMailsAndMapsTheContact() throws Exception {
		signedIn("Ann Lee");
		Users bob = contact(account("Bob Stone"), "&phone=555-0101&address=1%20Main%20St");
		ContactDetailsActivity screen = open(bob);
		// With one number, the phone button dials it directly. The message intent carries that
		// number as address, mail goes to the contact's e-mail, and the map link queries the
		// address with spaces turned into +.
		screen.findViewById(R.id.phone_btn).performClick();
		Intent call = started(screen);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals(Uri.parse("tel:555-0101"), call.getData());
		screen.findViewById(R.id.message_btn).performClick();
		assertEquals("555-0101", started(screen).getStringExtra("address"));
		screen.findViewById(R.id.email_btn).performClick();
		Intent mail = started(screen);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(bob.email, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		screen.findViewById(R.id.user_social).performClick();
		inTab(screen, R.id.map_link).performClick();
		assertEquals(Uri.parse("http://maps.google.co.in/maps?q=1+Main+St"), started(screen).getData());
	}

	@Test
	public void asksWhichNumberAndRefusesWithoutTelephony() throws Exception {
		signedIn("Ann Lee");
		Users bob = contact(account("Bob Stone"), "&phone=555-0101&mobile=555-0199");
		ContactDetailsActivity screen = open(bob);
		// With two numbers, a chooser lists them, the mobile second, and the picked one is dialed.
		screen.findViewById(R.id.phone_btn).performClick();
		ShadowAlertDialog numbers = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("555-0199", numbers.getItems()[1].toString());
		numbers.clickOnItem(1);
		assertEquals(Uri.parse("tel:555-0199"), started(screen).getData());

		// With the SIM reported absent, choosing a number to message shows an error dialog and
		// starts nothing.
		shadowOf(context.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		screen.findViewById(R.id.message_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Messaging app is not available in device.", dialogMessage());
		assertNull(started(screen));
	}

	@Test
	public void exportsResyncsAndDeletesTheContact() throws Exception {
		signedIn("Ann Lee");
		// A three-word name shows how the vCard splits it: the last word is the family name and
		// the rest are given names.
		JSONObject other = account("Bob Lee Stone");
		Users bob = contact(other, "&phone=555-0101&company=Stone%20Works");
		ContactDetailsActivity screen = open(bob);
		screen.findViewById(R.id.export).performClick();
		Intent mail = started(screen);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(me.getString("email"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The vCard is read from the file the mail intent attaches, and the mail is addressed to
		// the signed-in user, not the contact.
		String vcard = new String(Files.readAllBytes(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
		assertTrue(vcard, vcard.startsWith("BEGIN:VCARD") && vcard.contains("N:Stone;Bob Lee;") && vcard.contains("TEL;WORK:555-0101"));

		// The card changes on the server after the screen opened, so resync must fetch it and
		// refresh the company shown in the header.
		card(other, "&company=Bridge%20Co");
		screen.findViewById(R.id.sync_contacts).performClick();
		waitUntil(() -> screen.getString(R.string.contacs_sync_completed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Bridge Co", text(screen.findViewById(R.id.company)));

		// Deleting needs a confirmation. The success dialog's OK then finishes the screen with
		// RESULT_OK and a delete flag, and the contact is gone from the backend.
		screen.findViewById(R.id.delete_contact).performClick();
		ok();
		waitUntil(() -> screen.getString(R.string.contact_removed).equals(dialogMessage()));
		ok();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("delete", false));
		assertEquals(0, approved().getJSONArray("contact_list").length());
	}

	@Test
	public void resyncAndDeleteOfAVanishedContactShowTheError() throws Exception {
		signedIn("Ann Lee");
		Users bob = contact(account("Bob Stone"), "");
		ContactDetailsActivity screen = open(bob);
		// With the contact deleted on the server, resync reports Invalid response, delete reports
		// Contact not found, and the screen stays open.
		Backend.call("action=delete_usercontact&contact_id=" + bob.ID);
		screen.findViewById(R.id.sync_contacts).performClick();
		waitUntil(() -> "Invalid response".equals(dialogMessage()));
		screen.findViewById(R.id.delete_contact).performClick();
		ok();
		waitUntil(() -> "Contact not found".equals(dialogMessage()));
		assertFalse(screen.isFinishing());
	}
}
