/*
 * Drives the tag, pending-card, invitation, LinkedIn-invitation and push screens under Robolectric
 * against the in-process Backend. Each test first seeds state through Backend.call actions, then
 * clicks through the real activities and dialogs, then checks the screens and the backend's stored
 * data. Static helpers read list rows, find shown dialogs or their text field, and tell when a
 * progress dialog has closed. Several tests hold background work with holdBackground and
 * backgroundDone so a screen can be paused, resumed or given a new intent mid-load. The LinkedIn
 * tests share a system property and LinkedInApiClient.SENT_MESSAGES, which the @After method
 * clears, and push tests route queued pushes through the receiver and GcmIntentService via
 * deliver.
 */
package com.symerio.buca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.symerio.buca.backend.Backend;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Tags, pending cards, invitations, LinkedIn invitations and push messages. */
public class TagsInvitesTest extends BucaTestBase {
	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards; only the LinkedIn profile
	 * file is written here.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * URLEncoder writes spaces as '+', which this replaces with %20, so "a b&c" becomes
	 * "a%20b%26c"; a raw '&' in an address or JSON value would otherwise split the query
	 * parameter.
	 */
	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	/** Puts contacts with these names into the account's profile on the backend (as a device sync would). */
	static void contacts(JSONObject a, String... names) throws Exception {
		// Builds a JSON array of one object per name, e.g. two names give
		// [{"name":"…"},{"name":"…"}], which is encoded because its quotes, braces and commas
		// cannot go raw into the query.
		JSONArray arr = new JSONArray();
		for (String n : names)
			arr.put(new JSONObject().put("name", n));
		Backend.call("action=sync_device_contact&email=" + a.getString("email") + "&profile_id=" + a.getString("profile_id")
				+ "&contact_array=" + enc(arr.toString()));
	}

	/**
	 * Renders row i with no recycled view. Tag rows carry a counter and title and read as "(2) No
	 * Tags"; a row without a tag_counter view is cast to TextView and its text taken whole, as in
	 * the tag picker.
	 */
	static String row(ListView list, int i) {
		View v = list.getAdapter().getView(i, null, list);
		TextView counter = v.findViewById(R.id.tag_counter);
		return (counter != null ? counter.getText() + " " + ((TextView) v.findViewById(R.id.tag_title)).getText() : ((TextView) v).getText()).toString();
	}

	/** Whether a dialog with this message is showing. */
	static boolean shown(String message) {
		// Scans every dialog shown so far rather than only the latest, since another dialog may
		// have opened over the one sought; it must still be showing, and String.valueOf turns a
		// null message into "null" so equals never throws.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return true;
		return false;
	}

	/** The text field in a dialog's view tree. */
	static EditText editText(View v) {
		// Depth-first search that stops at the first EditText found; it returns null when the tree
		// has none yet, which is why callers poll it with waitUntil before using the field.
		EditText found = v instanceof EditText ? (EditText) v : null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = editText(((ViewGroup) v).getChildAt(i));
		return found;
	}

	/** No progress dialog is showing: the screen's task has finished. */
	static boolean settled() {
		// True when there is no dialog at all or the latest one is not a showing ProgressDialog;
		// only the latest dialog is checked.
		return !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	static AlertDialog dialog() {
		// Null until an alert has been shown, so waits test dialog() != null before touching it.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void tagsShowCountsOpenATagAndDeleteOne() throws Exception {
		// The two contacts carry no tag, so the tags screen counts them under the "No Tags" row.
		signedIn("Tia Tag");
		contacts(me, "Ann One", "Bob Two");
		Backend.call("action=add_tags&email=" + me.getString("email") + "&tag_name=Clients");
		TagsActivity tags = start(TagsActivity.class, new Intent());
		ListView list = tags.findViewById(R.id.listview);
		waitUntil(() -> tags.findViewById(R.id.pBar).getVisibility() == View.GONE);
		// Row 0 is "No Tags" holding both contacts; the added Clients tag at row 1 holds none.
		assertEquals("(2) No Tags", row(list, 0));
		assertEquals("(0) Clients", row(list, 1));

		// performItemClick takes (view, position, id); position 1 is the empty Clients tag.
		list.performItemClick(null, 1, 1); // an empty tag opens nothing
		assertEquals(null, shadowOf(tags).getNextStartedActivity());
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(tags).getNextStartedActivity();
		assertEquals(TagsContactListActivity.class.getName(), open.getComponent().getClassName());
		// The "No Tags" row passes tag_id "1" to the contact list.
		assertEquals("1", open.getStringExtra("tag_id"));

		// Long-pressing the Clients row asks for confirmation; the positive button deletes the tag
		// on the backend and reloads the list.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> tags.findViewById(R.id.pBar).getVisibility() == View.GONE);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, new JSONArray(Backend.call("action=get_tags&email=" + me.getString("email"))).length());
		// Both the counting and the removal requests must be reported by Backend.lastOverHttps.
		assertTrue(Backend.lastOverHttps("count_contact_tagwise") && Backend.lastOverHttps("remove_tags"));
	}

	@Test
	public void aTagDeletedWhileTheScreenResumesIsListedOnce() throws Exception {
		signedIn("Tad Tag");
		Backend.call("action=add_tags&email=" + me.getString("email") + "&tag_name=Clients");
		ActivityController<TagsActivity> tags = Robolectric.buildActivity(TagsActivity.class, new Intent()).setup();
		ListView list = tags.get().findViewById(R.id.listview);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// Background work started from here waits on this future until backgroundDone releases it,
		// so the delete is still in flight during the pause and resume.
		CompletableFuture<Void> slow = holdBackground();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tags.pause().resume(); // back from another screen while the tag is deleted
		backgroundDone(slow);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the "No Tags" row may remain: neither the deleted tag nor a second copy from the
		// resume's reload.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void contactsOfATagMoveToAnotherOrANewTag() throws Exception {
		signedIn("Tom Tag");
		contacts(me, "Ann One", "Bob Two");
		Backend.call("action=add_tags&email=" + me.getString("email") + "&tag_name=Clients");
		// Opens the contacts under "No Tags"; both seeded contacts are there.
		TagsContactListActivity screen = start(TagsContactListActivity.class,
				new Intent().putExtra("tag_id", "1").putExtra("tag_name", "No Tags"));
		ListView list = screen.getListView();
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		list.setItemChecked(0, true);
		// Checking an item starts the list's multi-choice action mode, which is read from the
		// ListView's private mChoiceActionMode field to reach its menu.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(R.id.change_tag, 0);
		waitUntil(() -> dialog() != null && dialog().isShowing() && dialog().getListView() != null);
		// The picker lists "No Tags" at 0, so item 1 is Clients.
		shadowOf(dialog()).clickOnItem(1); // Clients
		waitUntil(() -> shown("Tag assigned successfully.") && settled());
		// The moved contact leaves this tag's list; only the second contact remains.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Bob Two", list.getAdapter().getItem(0));

		list.setItemChecked(0, true);
		mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(R.id.change_tag, 0);
		waitUntil(() -> dialog() != null && dialog().isShowing() && dialog().getListView() != null);
		// The picker's positive button opens a second dialog whose view holds the new tag's name
		// field.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> editText(dialog().getWindow().getDecorView()) != null);
		AlertDialog create = dialog();
		EditText name = editText(create.getWindow().getDecorView());
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An empty name sets an error on the field and keeps the dialog open.
		assertEquals("Cannot create Tag with empty value", name.getError().toString());
		name.setText("Friends");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "New tag created".equals(ShadowToast.getTextOfLatestToast()));
		// After creation the picker is back with the new tag at index 2, after "No Tags" and
		// Clients.
		shadowOf(dialog()).clickOnItem(2); // Friends
		waitUntil(() -> list.getAdapter().getCount() == 0 && settled());
		// The backend lists tags in the same order, so index 2 of get_tags is the new tag whose
		// contacts are read.
		JSONArray friends = new JSONArray(Backend.call("action=get_contact_tagwise&email=" + me.getString("email") + "&tag_id="
				+ new JSONArray(Backend.call("action=get_tags&email=" + me.getString("email"))).getJSONObject(2).getString("tag_id")));
		assertEquals("Bob Two", friends.getJSONObject(0).getString("name"));
	}

	@Test
	public void aNewTagCancelledForALaterSelectionKeepsThatSelection() throws Exception {
		signedIn("Tim Tag");
		contacts(me, "Ann One", "Bob Two");
		Backend.call("action=add_tags&email=" + me.getString("email") + "&tag_name=Clients");
		ListView list = start(TagsContactListActivity.class, new Intent().putExtra("tag_id", "1").putExtra("tag_name", "No Tags")).getListView();
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Each pass checks one more row, opens the picker, chooses Create, cancels the create
		// dialog and returns to the picker.
		for (int i = 0; i < 2; i++) { // Ann, then Bob: Create tag, Cancel, back to the tags
			list.setItemChecked(i, true);
			((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).getMenu().performIdentifierAction(R.id.change_tag, 0);
			waitUntil(() -> dialog() != null && dialog().isShowing() && dialog().getListView() != null);
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The first pass also cancels the picker, so only the second pass leaves it open for
			// the final choice.
			if (i == 0)
				dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		}
		// The choice applies to the latest selection, the second contact, so the first one stays
		// in this list.
		shadowOf(dialog()).clickOnItem(1); // Clients
		waitUntil(() -> shown("Tag assigned successfully.") && settled());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Ann One", list.getAdapter().getItem(0));
	}

	@Test
	public void tagPickerReturnsAChosenOrNewlyCreatedTag() throws Exception {
		// This account's address contains '&', so its email goes through enc wherever it is put in
		// a query.
		signedInWithAmpersand("Tess Tag");
		Backend.call("action=add_tags&email=" + enc(me.getString("email")) + "&tag_name=Clients");
		TagsListActivity picker = start(TagsListActivity.class, new Intent());
		ListView list = picker.findViewById(R.id.listview);
		waitUntil(() -> list.getAdapter() != null);
		// Picker rows have no counter view and read as the bare tag name.
		assertEquals("No Tags", row(list, 0));
		assertEquals("Clients", row(list, 1));

		// The add button sits in the custom action bar view and opens a dialog with a name field.
		picker.getActionBar().getCustomView().findViewById(R.id.add).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		EditText name = editText(dialog().getWindow().getDecorView());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Cannot create Tag with empty value", name.getError().toString());
		name.setText("Events");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Three rows once the new tag is created and listed after the existing two.
		waitUntil(() -> list.getAdapter().getCount() == 3 && settled());
		assertEquals("Events", row(list, 2));

		// Picking a row finishes the picker with RESULT_OK and the tag's name and backend id as
		// extras.
		list.performItemClick(null, 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent chosen = shadowOf(picker).getResultIntent();
		assertEquals("Events", chosen.getStringExtra("tag"));
		JSONObject stored = new JSONArray(Backend.call("action=get_tags&email=" + enc(me.getString("email")))).getJSONObject(2);
		assertEquals(stored.getString("tag_id"), chosen.getStringExtra("tag_id"));
		assertEquals("Events", stored.getString("tag_name"));
	}

	@Test
	public void pendingShowsUploadedCardsAndSaysWhenNoneArePending() throws Exception {
		signedIn("Pat Pending");
		start(PendingActivity.class, new Intent());
		// With nothing uploaded the screen shows the no_cards_pending toast.
		waitUntil(() -> context.getString(R.string.no_cards_pending).equals(ShadowToast.getTextOfLatestToast()));

		// Sends an add_usercontact multipart request with a three-byte front image straight to the
		// service, without any screen, and requires "success" in the reply.
		HttpPost upload = new HttpPost("http://www.app.example/jsonService/index.php");
		MultipartEntity card = new MultipartEntity();
		card.addPart("action", new StringBody("add_usercontact"));
		card.addPart("user_email", new StringBody(me.getString("email")));
		card.addPart("profile_id", new StringBody(me.getString("profile_id")));
		card.addPart("front_card", new ByteArrayBody(new byte[] { 1, 2, 3 }, "front.jpg"));
		upload.setEntity(card);
		assertTrue(EntityUtils.toString(new DefaultHttpClient().execute(upload).getEntity()).contains("success"));

		// A fresh screen loads again and shows the one uploaded card in its grid.
		PendingActivity pending = start(PendingActivity.class, new Intent());
		GridView grid = pending.findViewById(R.id.gridview);
		waitUntil(() -> grid.getAdapter().getCount() == 1 && settled());
	}

	@Test
	public void pendingLoadsAgainWhenTheScreenComesBackDuringALoad() throws Exception {
		signedIn("Pia Pending");
		CompletableFuture<Void> slowNetwork = holdBackground();
		// The screen is paused and resumed while its first load is held; completing the future
		// must still end in a finished load and the toast.
		Robolectric.buildActivity(PendingActivity.class, new Intent()).setup().pause().resume();
		slowNetwork.complete(null);
		waitUntil(() -> context.getString(R.string.no_cards_pending).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A new account that invites the signed-in one to its profile. */
	JSONObject inviter(String name) throws Exception {
		JSONObject a = account(name);
		// Invites the signed-in user by user_id; the note "Let us connect" is later read back as
		// notification text.
		Backend.call("action=share_user_details&email=" + a.getString("email") + "&sender_profile_id=" + a.getString("profile_id")
				+ "&user_id=" + me.getString("user_id") + "&note=Let%20us%20connect");
		return a;
	}

	String myContacts() throws Exception {
		// The approved contacts as text, so tests can check for a name with contains.
		return approved().toString();
	}

	@Test
	public void invitationsAreAcceptedIntoTheProfileOrDeclinedOneByOne() throws Exception {
		signedIn("Ivy Invited");
		inviter("Ann Sender");
		inviter("Bob Sender");
		InvitedListActivity screen = start(InvitedListActivity.class, new Intent());
		ListView list = screen.findViewById(R.id.listview);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// Accept all is visible with two pending invitations and hidden once only one remains.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.accept_all_btn).getVisibility());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Name: Ann Sender", ((TextView) first.findViewById(R.id.name)).getText().toString());

		// Each row's accept and decline buttons act on that row's invitation alone.
		first.findViewById(R.id.accept_btn).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 1 && settled());
		assertEquals(context.getString(R.string.invitation_accepted_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.findViewById(R.id.accept_all_btn).getVisibility());
		// Both the plan lookup and the accept request must be reported by Backend.lastOverHttps.
		assertTrue(Backend.lastOverHttps("get_bucaprofileplan") && Backend.lastOverHttps("accept_user_invitation"));

		list.getAdapter().getView(0, null, list).findViewById(R.id.decline_btn).performClick();
		// Declining the last invitation leaves the "No pending invitations" dialog.
		waitUntil(() -> shown("No pending invitations"));
		assertEquals(context.getString(R.string.invitation_declined_msg), ShadowToast.getTextOfLatestToast());
		// The accepted sender joins the contacts; the declined one does not.
		assertTrue(myContacts().contains("Ann Sender"));
		assertTrue(!myContacts().contains("Bob Sender"));
	}

	@Test
	public void allInvitationsAreAcceptedOrDeclinedAtOnce() throws Exception {
		signedIn("Ike Invited");
		inviter("Cid Sender");
		inviter("Dan Sender");
		InvitedListActivity screen = start(InvitedListActivity.class, new Intent());
		waitUntil(() -> ((ListView) screen.findViewById(R.id.listview)).getAdapter().getCount() == 2);
		screen.findViewById(R.id.accept_all_btn).performClick();
		waitUntil(() -> shown("No pending invitations"));
		assertEquals(context.getString(R.string.invitation_accepted_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(myContacts().contains("Cid Sender") && myContacts().contains("Dan Sender"));

		inviter("Eve Sender");
		inviter("Fay Sender");
		InvitedListActivity again = start(InvitedListActivity.class, new Intent());
		waitUntil(() -> ((ListView) again.findViewById(R.id.listview)).getAdapter().getCount() == 2);
		again.findViewById(R.id.decline_all_btn).performClick();
		waitUntil(() -> context.getString(R.string.invitation_declined_msg).equals(ShadowToast.getTextOfLatestToast()) && settled());
		// With nothing pending the backend returns the text "null".
		assertEquals("null", Backend.call("action=pending_user_invitation&email=" + me.getString("email")));
		assertTrue(!myContacts().contains("Eve Sender"));
	}

	@Test
	public void invitationsOfAnAmpersandAddressRefreshedWhileLoadingAreAcceptedAtOnce() throws Exception {
		signedInWithAmpersand("Amy Amp");
		inviter("Gus Sender");
		inviter("Hal Sender");
		CompletableFuture<Void> slow = holdBackground();
		ActivityController<InvitedListActivity> screen = Robolectric.buildActivity(InvitedListActivity.class, new Intent()).setup();
		// A new intent arrives while the held load is still running, starting a second load on the
		// same screen.
		screen.newIntent(new Intent()); // the invitation's notification tapped while the list loads
		backgroundDone(slow);
		shadowOf(Looper.getMainLooper()).idle();
		// Both loads finished must still give two rows, not four, and leave no dialog showing.
		assertEquals(2, ((ListView) screen.get().findViewById(R.id.listview)).getAdapter().getCount());
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		screen.get().findViewById(R.id.accept_all_btn).performClick();
		waitUntil(() -> shown("No pending invitations"));
		String contacts = approved().toString();
		assertTrue(contacts.contains("Gus Sender") && contacts.contains("Hal Sender"));
		assertTrue(Backend.lastOverHttps("pending_user_invitation") && Backend.lastOverHttps("get_bucaprofileplan") && Backend.lastOverHttps("accept_user_invitation"));
	}

	@Test
	public void linkedInConnectionsGetTheInvitationMessage() throws Exception {
		File profile = folder.newFile("linkedin.json");
		// A minimal profile with first and last name, whose path LinkedInApiClient reads from the
		// system property.
		Files.write(profile.toPath(), "{\"firstName\": \"Lee\", \"lastName\": \"Link\"}".getBytes("UTF-8"));
		System.setProperty(LinkedInApiClient.PROFILE_PROPERTY, profile.getPath());
		ActivityController<ConnectionListActivity> controller = Robolectric.buildActivity(ConnectionListActivity.class,
				new Intent().putExtra("connections", "id-1:Ann Link,id-2:Bob Link,id-3:Cy Link")).setup();
		ConnectionListActivity screen = controller.get();
		View send = screen.getActionBar().getCustomView().findViewById(R.id.send);
		send.performClick();
		// Sending with no row selected only shows a warning.
		assertTrue(shown(context.getString(R.string.select_atleast_one_contact)));

		ListView list = screen.findViewById(R.id.listview);
		// Clicking a rendered row toggles its selection; the first and third rows are chosen.
		list.getAdapter().getView(0, null, list).performClick();
		list.getAdapter().getView(2, null, list).performClick();
		send.performClick();
		// The send starts the LinkedIn login with send_msg set, and the login's result comes back
		// to the list as a new intent, which sends the message.
		Intent login = shadowOf(screen).getNextStartedActivity();
		assertTrue(login.getBooleanExtra("send_msg", false));
		Linkedin_OAuth_Login oauth = start(Linkedin_OAuth_Login.class, login);
		answerLinkedIn(oauth, true);
		waitUntil(() -> shadowOf(oauth).peekNextStartedActivity() != null);
		controller.newIntent(shadowOf(oauth).getNextStartedActivity());
		waitUntil(() -> shown(context.getString(R.string.linkedin_msg_send_msg)));
		assertEquals(1, LinkedInApiClient.SENT_MESSAGES.size());
		JSONObject sent = LinkedInApiClient.SENT_MESSAGES.get(0);
		// Only the selected rows' ids are addressed, in list order.
		assertEquals("[\"id-1\",\"id-3\"]", sent.getJSONArray("to").toString());
		assertEquals(context.getString(R.string.share_app_msg), sent.getString("body"));
	}

	@Test
	public void linkedInInvitationsThatFailAreNotReportedAsSent() throws Exception {
		ActivityController<ConnectionListActivity> controller = Robolectric.buildActivity(ConnectionListActivity.class,
				new Intent().putExtra("connections", "id-1:Ann Link,id-2:Bob Link")).setup(); // no LinkedIn profile: its API fails
		ListView list = controller.get().findViewById(R.id.listview);
		list.getAdapter().getView(0, null, list).performClick();
		controller.get().getActionBar().getCustomView().findViewById(R.id.send).performClick();
		Linkedin_OAuth_Login oauth = start(Linkedin_OAuth_Login.class, shadowOf(controller.get()).getNextStartedActivity());
		answerLinkedIn(oauth, true);
		waitUntil(() -> shadowOf(oauth).peekNextStartedActivity() != null);
		controller.newIntent(shadowOf(oauth).getNextStartedActivity());
		waitUntil(() -> shown(context.getString(R.string.linkedin_msg_not_sent)));
		assertEquals(0, LinkedInApiClient.SENT_MESSAGES.size());
	}

	@After
	public void resetStandIns() {
		// Both the property and the message list are static and would otherwise leak into the next
		// test.
		System.clearProperty(LinkedInApiClient.PROFILE_PROPERTY);
		LinkedInApiClient.SENT_MESSAGES.clear();
	}

	/** Hands a push message to the app as the push service would, and runs the service the receiver starts. */
	void deliver(Map<String, String> push) {
		// The receive action and the app's category let the app's push receiver match the
		// broadcast; each push entry becomes a string extra.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.symerio.buca");
		for (Map.Entry<String, String> e : push.entrySet())
			message.putExtra(e.getKey(), e.getValue());
		context.sendOrderedBroadcast(message, null);
		// Idling runs the receiver, which starts the service whose intent is read next.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf((Application) context).getNextStartedService();
		// handleIntent runs the service's work on this thread, so its notification exists when
		// this returns.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
	}

	@Test
	public void invitationsAndRepliesBecomeNotifications() throws Exception {
		signedIn("Pia Push");
		Backend.addDeviceId(me.getString("email"), "device-pia");
		JSONObject sam = inviter("Sam Sender");
		Backend.addDeviceId(sam.getString("email"), "device-sam");
		// Reset so the invitation notification gets id 1 on the invited device.
		GcmIntentService.counter = 0;
		// Sharing details queues exactly one push for the invited device.
		List<Map<String, String>> pushes = Backend.takePushes("device-pia");
		assertEquals(1, pushes.size());
		deliver(pushes.get(0));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification invited = shadowOf(manager).getNotification(1);
		assertEquals("Invitation sent by Sam Sender", invited.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Let us connect", invited.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(InvitedListActivity.class.getName(), shadowOf(invited.contentIntent).getSavedIntent().getComponent().getClassName());

		// Accepting queues a reply push for the inviter's device.
		Backend.call("action=accept_user_invitation&email=" + me.getString("email") + "&is_accept=1&receiver_profile_id=" + me.getString("profile_id"));
		GcmIntentService.counter = 0; // the sender's device
		deliver(Backend.takePushes("device-sam").get(0));
		Notification reply = shadowOf(manager).getNotification(2);
		// The ticker and the text are worded differently; the reply is read at id 2.
		assertEquals("Invitation accepted by Pia Push", reply.tickerText.toString());
		assertEquals("Your Invitation accepted by Pia Push", reply.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void aReplyAfterOneInvitationIsShownAsAReply() throws Exception {
		signedIn("Rae Reply");
		JSONObject sid = inviter("Sid Sender");
		Backend.addDeviceId(sid.getString("email"), "device-sid");
		// Even with the counter at 1, the accept reply is still shown as a reply at id 2.
		GcmIntentService.counter = 1; // the sender's device has shown one invitation
		Backend.call("action=accept_user_invitation&email=" + me.getString("email") + "&is_accept=1&receiver_profile_id=" + me.getString("profile_id"));
		deliver(Backend.takePushes("device-sid").get(0));
		Notification reply = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		assertEquals("Your Invitation accepted by Rae Reply", reply.extras.getString(Notification.EXTRA_TEXT));
	}
}
