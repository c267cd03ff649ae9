/*
 * Robolectric tests of syncing device contacts into a profile and of exporting contacts as vCards.
 * DeviceContacts answers the contacts queries in place of the device's provider; syncScreen()
 * registers it, opens the sync screen and picks the only profile, after which tick() and
 * syncButton() select contacts and send them. The sync results are read back from the backend, and
 * the export result from the file the send intent attaches.
 */
package com.symerio.buca;

import static com.symerio.buca.TagsInvitesTest.contacts;
import static com.symerio.buca.TagsInvitesTest.settled;
import static com.symerio.buca.TagsInvitesTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.symerio.buca.backend.Backend;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Sync device contacts into a profile (and its capacity gate), export contacts as vCards. */
public class SyncExportTest extends BucaTestBase {

	/** The device's contacts: Ann (mobile, e-mail, company, title, note) and Bob (a company without a title, a note without text). */
	public static class DeviceContacts extends QueryOnlyProvider {
		/**
		 * Rows of _id, display_name and has_phone_number; only the first contact has a phone.
		 */
		static final String[][] PEOPLE = { { "1", "Ann Device", "1" }, { "2", "Bob Device", "0" } };
		/**
		 * Rows of contact_id, mimetype, data1, data2 and data4; the first contact's note carries
		 * surrounding spaces that the sync must trim, and the second contact has an organization
		 * with no title and a note with no text.
		 */
		static final String[][] DATA = { { "1", Phone.CONTENT_ITEM_TYPE, "555-0101", "2", null },
				{ "1", Email.CONTENT_ITEM_TYPE, "ann@device.example", "1", null },
				{ "1", Organization.CONTENT_ITEM_TYPE, "Acme", "1", "Buyer" },
				{ "1", Note.CONTENT_ITEM_TYPE, " Met at the fair ", null, null },
				{ "2", Organization.CONTENT_ITEM_TYPE, "Beta", "1", null },
				{ "2", Note.CONTENT_ITEM_TYPE, null, null, null } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getPath().equals("/contacts")) {
				MatrixCursor people = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
				// An unfiltered query returns everyone; otherwise an id is kept only when it has (
				// or , before it and , or ) after it, so "(1,2)" keeps both contacts and "(12)"
				// keeps neither.
				for (String[] p : PEOPLE)
					if (selection == null || selection.matches(".*[(,]" + p[0] + "[,)].*"))
						people.addRow(p);
				return people;
			}
			// For data queries, the contact id comes from a "contact_id = N" selection or else
			// from the first argument, and the MIME type comes from a path ending in phones or
			// emails or else from the last argument.
			Matcher id = Pattern.compile("contact_id = (\\d+)").matcher(selection);
			String contact = id.find() ? id.group(1) : args[0];
			String mime = uri.getPath().endsWith("phones") ? Phone.CONTENT_ITEM_TYPE
					: uri.getPath().endsWith("emails") ? Email.CONTENT_ITEM_TYPE : args[args.length - 1];
			MatrixCursor data = new MatrixCursor(new String[] { "contact_id", "mimetype", "data1", "data2", "data4" });
			for (String[] d : DATA)
				if (d[0].equals(contact) && d[1].equals(mime))
					data.addRow(d);
			return data;
		}
	}

	/** Opens the sync screen, picks the profile and returns the device contact list. */
	SyncContactActivity syncScreen() throws Exception {
		// Registers DeviceContacts under the contacts authority, so the screen's contact queries
		// reach it.
		Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
		CompletableFuture<Void> hold = holdBackground();
		SyncContactActivity screen = start(SyncContactActivity.class, new Intent());
		ListView profiles = screen.findViewById(R.id.profile_list);
		backgroundDone(hold); // the profile list changes only on the UI thread
		assertEquals(0, profiles.getAdapter().getCount());
		// Waits for the one profile of the signed-in account and for settled() before picking it,
		// which shows the device contact list.
		waitUntil(() -> profiles.getAdapter().getCount() == 1 && settled());
		profiles.performItemClick(null, 0, 0);
		return screen;
	}

	void tick(SyncContactActivity screen, int row) {
		ListView people = screen.findViewById(R.id.contact_list);
		// Clicks a row view freshly built for that position rather than a child of the list.
		people.getAdapter().getView(row, null, people).performClick();
	}

	void syncButton(SyncContactActivity screen) {
		screen.getActionBar().getCustomView().findViewById(R.id.sync_device).performClick();
	}

	@Test
	public void selectedDeviceContactsAreSyncedIntoTheProfile() throws Exception {
		signedIn("Sid Sync");
		SyncContactActivity screen = syncScreen();
		assertTrue(Backend.lastOverHttps("get_bucaprofileplan"));
		syncButton(screen);
		assertTrue(shown(context.getString(R.string.please_select_contact)));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		tick(screen, 0); // then back to the profiles, which drops the selection
		screen.onBackPressed();
		((ListView) screen.findViewById(R.id.profile_list)).performItemClick(null, 0, 0);
		syncButton(screen);
		// After going back to the profiles and picking one again, the selection is gone, so the
		// warning appears again.
		assertTrue(shown(context.getString(R.string.please_select_contact)));

		tick(screen, 0);
		tick(screen, 1);
		syncButton(screen);
		waitUntil(() -> shown(context.getString(R.string.successfull_synced)));
		JSONArray synced = approved().getJSONArray("contact_list");
		assertEquals(2, synced.length());
		for (int i = 0; i < 2; i++) {
			JSONObject c = synced.getJSONObject(i);
			// Rows are matched by name rather than by position; the note is trimmed, and the
			// second contact's missing phone, e-mail, title and note come back as empty strings.
			assertEquals(c.getString("name").startsWith("Ann") ? "Ann Device|555-0101|ann@device.example|Acme|Buyer|Met at the fair"
					: "Bob Device|||Beta||", c.getString("name") + "|" + c.getString("mobile") + "|" + c.getString("email") + "|"
					+ c.getString("company") + "|" + c.getString("title") + "|" + c.getString("notes"));
		}
	}

	@Test
	public void syncBeyondTheProfileCapacityWarnsAndSendsNothing() throws Exception {
		signedIn("Cap Sync");
		// Fills the profile to one short of Backend.FREE_CAPACITY, so selecting two more contacts
		// would pass the capacity by one.
		String[] names = new String[Backend.FREE_CAPACITY - 1];
		for (int i = 0; i < names.length; i++)
			names[i] = "Held " + i;
		contacts(me, names);
		SyncContactActivity screen = syncScreen();
		tick(screen, 0);
		tick(screen, 1);
		syncButton(screen);
		assertTrue(shown(context.getString(R.string.exceeding_contact_for_profile)));
		// Confirming the warning opens the premium screen, and the profile still holds only the
		// preloaded contacts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(PremiumFeaturesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Backend.FREE_CAPACITY - 1, approved().getJSONArray("contact_list").length());
	}

	@Test
	public void selectedContactsAreExportedAsOneVCardFile() throws Exception {
		signedIn("Eva Export");
		contacts(me, "Ann Card", "Bob Card");
		CompletableFuture<Void> hold = holdBackground();
		ExportVCardActivity screen = start(ExportVCardActivity.class, new Intent());
		backgroundDone(hold);
		// Checked right after the held load is released, before its rows are delivered.
		assertEquals(0, ((StickyListHeadersListView) screen.findViewById(R.id.listview)).getAdapter().getCount());
		waitUntil(() -> screen.findViewById(R.id.progress).getVisibility() == View.GONE);
		View overflow = screen.getActionBar().getCustomView().findViewById(R.id.ic_overflow);
		overflow.performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.export));
		// Exporting with nothing selected only shows a toast.
		assertEquals(context.getString(R.string.select_atleast_one_contact), ShadowToast.getTextOfLatestToast());

		StickyListHeadersListView list = screen.findViewById(R.id.listview); // rows: own profile, Ann, Bob
		// The selection is toggled through each row's text1 view.
		list.getAdapter().getView(1, null, list).findViewById(R.id.text1).performClick();
		list.getAdapter().getView(2, null, list).findViewById(R.id.text1).performClick();
		overflow.performClick();
		menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.export));
		waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail goes to the signed-in account's own address.
		assertEquals(me.getString("email"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String vcf = new String(Files.readAllBytes(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()), "UTF-8");
		// Splitting on BEGIN:VCARD yields one piece more than there are cards, because a leading
		// empty piece is kept: two cards give three pieces.
		assertEquals(2, vcf.split("BEGIN:VCARD").length - 1);
		// The own profile row was not selected, so its name must not appear.
		assertTrue(vcf.contains("Ann") && vcf.contains("Bob") && !vcf.contains("Eva"));
	}
}
