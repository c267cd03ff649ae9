/*
 * Exercises the own-ticker editor on the contact details screen, the ticker credits that gate it,
 * event creation and listing, the ticker board and the call history with one contact. Tests seed
 * accounts, contacts, credits and tickers through Backend, then drive the screens and check both
 * the UI and what the backend stores. The dialog helper polls until the latest alert shows a given
 * title or message, and ok taps its positive button and drains the main looper so the follow-up
 * work runs. CallLogProvider serves a static row table as the device call log, filtered by the
 * query's arguments.
 */
package com.symerio.buca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.symerio.buca.backend.Backend;
import com.symerio.buca.fragments.ContactsCollectionFragment;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.BUCAUtil;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The own ticker and its credits, events, the ticker board and the call history with a contact. */
public class TickersEventsTest extends BucaTestBase {

	@Test
	public void ownTickerIsAddedEditedAndDeleted() throws Exception {
		signedIn("Tia Kerr");
		// Each add or edit uses one credit, so two credits leave 1 after adding and 0 after the
		// edit.
		Backend.grantTickerCredits(me.getString("email"), 2);
		ContactDetailsActivity details = start(ContactDetailsActivity.class, new Intent().putExtra("user", own()).putExtra("index", 0));
		details.findViewById(R.id.add_more_ticker).performClick();
		AlertDialog add = dialog("Add Ticker!");
		((EditText) shadowOf(add).getView()).setText("Hiring Java developers");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ok("You have 1 credit left.");
		assertEquals("Hiring Java developers", ownTicker().getString("ticker"));
		TextView tickerView = details.findViewById(R.id.ticker_view);
		// The ticker view shows the text, then the buca_id, then " - " and the ticker's age.
		waitUntil(() -> tickerView.getText().toString().startsWith("Hiring Java developers " + me.optString("buca_id") + " - "));

		tickerView.performClick();
		// The ticker menu offers edit at item 0 and delete at item 1.
		shadowOf(dialog("Ticker")).clickOnItem(0);
		AlertDialog edit = dialog("Update your Ticker");
		EditText field = (EditText) shadowOf(edit).getView();
		assertEquals("Hiring Java developers", field.getText().toString());
		field.setText("Hiring testers");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ok("You have 0 credit left.");
		assertEquals("Hiring testers", ownTicker().getString("ticker"));

		tickerView.performClick();
		shadowOf(dialog("Ticker")).clickOnItem(1);
		dialog("Delete Ticker").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ok(context.getString(R.string.ticker_removed));
		assertEquals("[]", Backend.call("action=get_user_ticker&email=" + me.getString("email") + "&profile_id=" + me.getString("profile_id")));
		// The default is true, so false means the flag was stored as false on delete.
		assertFalse(pref.getBoolean("IS_TICKER", true));
		assertEquals(View.VISIBLE, details.findViewById(R.id.add_more_ticker).getVisibility());
	}

	@Test
	public void tickerCreditsGateAddingAndEditing() throws Exception {
		signedIn("Rex Hale");
		ContactDetailsActivity details = start(ContactDetailsActivity.class, new Intent().putExtra("user", own()).putExtra("index", 0));
		details.findViewById(R.id.add_more_ticker).performClick();
		// With no credits, adding shows ticker_exceeds and stores nothing.
		ok(context.getString(R.string.ticker_exceeds));
		assertEquals("[]", Backend.call("action=get_user_ticker&email=" + me.getString("email") + "&profile_id=" + me.getString("profile_id")));

		Backend.grantTickerCredits(me.getString("email"), 1);
		details.findViewById(R.id.add_more_ticker).performClick();
		AlertDialog add = dialog("Add Ticker!");
		EditText text = (EditText) shadowOf(add).getView();
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An empty ticker sets an error and keeps the dialog open.
		assertEquals("Ticker should not be empty", String.valueOf(text.getError()));
		text.setText("Open for offers");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ok("You have 0 credit left.");

		details.findViewById(R.id.ticker_view).performClick();
		shadowOf(dialog("Ticker")).clickOnItem(0);
		// At zero credits editing is refused and the stored ticker stays as it was.
		ok(context.getString(R.string.ticker_exceeds));
		assertEquals("Open for offers", ownTicker().getString("ticker"));
	}

	@Test
	public void contactsEventIsAddedAndListedForBoth() throws Exception {
		signedIn("Eve Dunn");
		Users bob = contact(account("Bob Stone"));
		EventsListActivity list = start(EventsListActivity.class, new Intent().putExtra("user", bob));
		ListView rows = list.findViewById(R.id.listview);
		// The list's loading dialog must close before the empty list is checked.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, rows.getAdapter().getCount());
		list.getActionBar().getCustomView().findViewById(R.id.add).performClick();
		Intent toAdd = shadowOf(list).getNextStartedActivity();
		AddEventActivity add = start(AddEventActivity.class, toAdd);
		// Adding from a contact's events prefills that contact's email.
		assertEquals(bob.email, ((EditText) add.findViewById(R.id.email)).getText().toString());
		((EditText) add.findViewById(R.id.title)).setText("Lunch");
		((EditText) add.findViewById(R.id.description)).setText("Talk about the offer");
		// The month passed is zero-based: 2 is stored as month 03, as the check on held shows.
		pick(add.findViewById(R.id.event_date), 2027, 2, 14);
		pick(add.findViewById(R.id.event_time), 9, 30);
		add.getActionBar().getCustomView().findViewById(R.id.done).performClick();
		ok("Event generated successfully");
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// The result is handed back to the list, which shows the new event.
		shadowOf(list).receiveResult(toAdd, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		assertEquals("Lunch", row(rows, 0, R.id.title));
		String held = Backend.call("action=get_single_contact_event&contact_id=" + bob.ID);
		// The seconds are not fixed, so the check stops at the colon after the minutes.
		assertTrue(held, held.contains("\"Talk about the offer\"") && held.contains("\"2027-03-14 09:30:"));

		EventsListActivity mine = start(EventsListActivity.class, new Intent().putExtra("user", own()));
		ListView myRows = mine.findViewById(R.id.listview);
		waitUntil(() -> myRows.getAdapter().getCount() == 1);
		assertEquals("Lunch", row(myRows, 0, R.id.title));
		assertEquals("Bob Stone", row(myRows, 0, R.id.email));
		// On the own events list each row shows the contact's name in the email field, and the add
		// button is hidden.
		assertEquals(View.GONE, mine.getActionBar().getCustomView().findViewById(R.id.add).getVisibility());

		CompletableFuture<Void> slow = holdBackground();
		ActivityController<EventsListActivity> again = Robolectric.buildActivity(EventsListActivity.class, new Intent().putExtra("user", own()));
		// Paused and resumed while its load is held; the list must still end with one row, not
		// two.
		again.setup().pause().resume(); // back on the list while it loads
		backgroundDone(slow);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ListView) again.get().findViewById(R.id.listview)).getAdapter().getCount());
	}

	@Test
	public void eventForSelectedContactsIsStoredForEach() throws Exception {
		signedIn("Dan Wise");
		Users ann = contact(account("Ann Fox")), ben = contact(account("Ben Gray"));
		BucaMainTabActivity tabs = start(BucaMainTabActivity.class, new Intent());
		// Page 2 of the main tabs is the contacts collection.
		BucaMainTabActivity.mViewPager.setCurrentItem(2);
		View page = MainTabsTest.page(tabs, ContactsCollectionFragment.class);
		ViewGroup grid = page.findViewById(R.id.gridview);
		waitUntil(() -> grid.getChildCount() == 2);
		// Touching each checkbox selects that contact, and the event button then starts
		// AddEventActivity for both.
		MainTabsTest.touch(grid.getChildAt(0).findViewById(R.id.sel_checkbox), 1);
		MainTabsTest.touch(grid.getChildAt(1).findViewById(R.id.sel_checkbox), 1);
		page.findViewById(R.id.event_btn).performClick();
		AddEventActivity add = start(AddEventActivity.class, shadowOf(tabs).getNextStartedActivity());
		// Recipients are joined with commas in grid order.
		assertEquals(ann.email + "," + ben.email, ((EditText) add.findViewById(R.id.email)).getText().toString());
		((EditText) add.findViewById(R.id.title)).setText("Team call");
		add.getActionBar().getCustomView().findViewById(R.id.done).performClick();
		ok("Event generated successfully");
		// The event is stored under each contact separately.
		assertTrue(Backend.call("action=get_single_contact_event&contact_id=" + ann.ID).contains("\"Team call\""));
		assertTrue(Backend.call("action=get_single_contact_event&contact_id=" + ben.ID).contains("\"Team call\""));
	}

	@Test
	public void eventsOfARemovedContactShowTheErrorAndAddingIsChecked() throws Exception {
		signedIn("Ida Moss");
		Users gone = contact(account("Gus Park"));
		// The contact is removed on the backend, but the screens still get its Users record.
		Backend.call("action=delete_usercontact&contact_id=" + gone.ID);
		EventsListActivity list = start(EventsListActivity.class, new Intent().putExtra("user", gone));
		waitUntil(() -> "Contact not found".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount());

		AddEventActivity add = start(AddEventActivity.class, new Intent().putExtra("user", gone));
		EditText email = add.findViewById(R.id.email), title = add.findViewById(R.id.title);
		View done = add.getActionBar().getCustomView().findViewById(R.id.done);
		// The empty title is checked before the email.
		done.performClick();
		assertEquals("Title is empty", String.valueOf(title.getError()));
		email.setText("");
		title.setText("Coffee");
		done.performClick();
		// An empty email field is rejected even though the contact was passed in.
		assertEquals("Recipient Email ID not found", String.valueOf(email.getError()));
		email.setText(gone.email);
		done.performClick();
		waitUntil(() -> "Unable to create event".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure toast the screen stays open for another try.
		assertFalse(add.isFinishing());
	}

	@Test
	@Config(qualifiers = "large")
	public void eventAddedWhileATabletTurnsIsReturned() throws Exception {
		signedIn("Tod Turner");
		ActivityController<AddEventActivity> add = Robolectric.buildActivity(AddEventActivity.class,
				new Intent().putExtra("user", contact(account("Bea Turner")))).setup();
		((EditText) add.get().findViewById(R.id.title)).setText("Dinner");
		add.get().getActionBar().getCustomView().findViewById(R.id.done).performClick();
		// The save is in flight when the tablet turns to landscape; the success dialog and
		// RESULT_OK must still reach the activity held after the configuration change.
		RuntimeEnvironment.setQualifiers("+land");
		add.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		ok("Event generated successfully");
		assertEquals(Activity.RESULT_OK, shadowOf(add.get()).getResultCode());
	}

	@Test
	public void tickerBoardShowsContactsTickersNewestFirst() throws Exception {
		signedIn("Kim Roe");
		JSONObject ann = account("Ann Fox"), ben = account("Ben Gray");
		contact(ann);
		contact(ben);
		ticker(ann, "Ann is hiring");
		ticker(ben, "Ben moved office");
		TickerBoardActivity board = start(TickerBoardActivity.class, new Intent());
		LinearLayout rows = board.findViewById(R.id.ticker_list_container);
		// The first ticker is shown alone; the newest, added last, comes first.
		waitUntil(() -> rows.getChildCount() == 1);
		assertTrue(row(rows, 0), row(rows, 0).matches("Ben moved office " + ben.getString("buca_id") + " - \\d+ (Sec|Min) ago.*"));
		// Three seconds of main-looper time let the board add the next ticker.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(2, rows.getChildCount());
		assertTrue(row(rows, 1), row(rows, 1).matches("Ann is hiring " + ann.getString("buca_id") + " - \\d+ (Sec|Min) ago.*"));
	}

	@Test
	public void emptyTickerBoardLinksToPremium() throws Exception {
		signedIn("Lou Vance");
		contact(account("Max Hill"));
		TickerBoardActivity board = start(TickerBoardActivity.class, new Intent());
		LinearLayout rows = board.findViewById(R.id.ticker_list_container);
		waitUntil(() -> rows.getChildCount() == 1);
		TextView row = (TextView) rows.getChildAt(0);
		assertEquals(context.getString(R.string.no_ticker_display), row.getText().toString());
		((Spanned) row.getText()).getSpans(0, row.length(), ClickableSpan.class)[0].onClick(row);
		assertEquals(PremiumFeaturesActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tickerBoardOfAnAmpersandAddressShowsTheTickers() throws Exception {
		// The signed-in address contains '&', and the board must still load its contacts' tickers.
		signedInWithAmpersand("Amy Amp");
		JSONObject ann = account("Ann Fox");
		contact(ann);
		ticker(ann, "Ann is hiring");
		LinearLayout rows = start(TickerBoardActivity.class, new Intent()).findViewById(R.id.ticker_list_container);
		waitUntil(() -> rows.getChildCount() == 1);
		assertTrue(row(rows, 0), row(rows, 0).startsWith("Ann is hiring"));
	}

	@Test
	public void callHistoryWithAContactListsTheCallsOfItsNumbers() throws Exception {
		signedIn("Nia Cole");
		JSONObject pam = account("Pam Reed");
		// The contact gets two numbers; only calls to these numbers belong in its history.
		Backend.call("action=update_contact_profile&email=" + pam.getString("email") + "&profile_id=" + pam.getString("profile_id")
				+ "&phone=5550101&mobile=5550102");
		long t = 1400000000000L;
		// Each row is number, type, date in milliseconds, and duration in seconds; the second
		// row's number belongs to no contact.
		CallLogProvider.rows = new Object[][] { { "5550102", CallLog.Calls.OUTGOING_TYPE, t + 7200000, 3725L },
				{ "5550999", CallLog.Calls.INCOMING_TYPE, t + 3600000, 10L }, { "5550101", CallLog.Calls.MISSED_TYPE, t, 0L } };
		// Registered under the call_log authority, so the screen's call log query reaches this
		// provider.
		Robolectric.buildContentProvider(CallLogProvider.class).create("call_log");
		ConversationActivity conversation = start(ConversationActivity.class, new Intent().putExtra("user", contact(pam)));
		ListView rows = conversation.findViewById(R.id.listview);
		// The unrelated number is filtered out by the query's arguments.
		assertEquals(2, rows.getAdapter().getCount());
		// A duration of 3725 seconds shows as 1:2:5 (one hour, two minutes, five seconds,
		// unpadded), and the date uses this pattern in the default time zone.
		assertEquals("5550102 Outgoing 1:2:5 " + new SimpleDateFormat("dd-MM-yyyy hh:mm:ss").format(new Date(t + 7200000)),
				row(rows, 0, R.id.phone) + " " + row(rows, 0, R.id.call_type) + " " + row(rows, 0, R.id.call_duration) + " " + row(rows, 0, R.id.call_date));
		// A missed call with zero duration shows 0:0:0.
		assertEquals("5550101 Missed 0:0:0", row(rows, 1, R.id.phone) + " " + row(rows, 1, R.id.call_type) + " " + row(rows, 1, R.id.call_duration));
	}

	/** The device's call log: the rows (number, type, date, duration) whose number is among the query's arguments. */
	public static class CallLogProvider extends QueryOnlyProvider {
		/**
		 * Static so the test sets it before the provider is built; every query reads the same
		 * table.
		 */
		static Object[][] rows;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Columns come from the projection and rows are added as given, so each row's values
			// must follow the projection's column order.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] row : rows)
				if (Arrays.asList(args).contains(row[0]))
					cursor.addRow(row);
			return cursor;
		}
	}

	/** The signed-in user's own record as the contacts list receives it. */
	private Users own() throws Exception {
		// The first entry of user_profile is the signed-in user's own record.
		return BUCAUtil.jsonUserToUsers(approved().getJSONArray("user_profile").getJSONObject(0));
	}

	private JSONObject ownTicker() throws Exception {
		// Parses an object, so it is used only while a ticker exists; after deletion the backend
		// returns "[]".
		return new JSONObject(Backend.call("action=get_user_ticker&email=" + me.getString("email") + "&profile_id=" + me.getString("profile_id")));
	}

	private static void ticker(JSONObject owner, String text) throws Exception {
		// A credit is granted first because adding a ticker uses one.
		Backend.grantTickerCredits(owner.getString("email"), 1);
		// Only spaces are encoded, which is enough for the plain texts the tests use.
		Backend.call("action=add_user_ticker&email=" + owner.getString("email") + "&profile_id=" + owner.getString("profile_id") + "&ticker="
				+ text.replace(" ", "%20"));
	}

	/** Waits for a shown dialog whose title or message is the text. */
	private static AlertDialog dialog(String text) {
		waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a missing title or message into "null", so equals never throws.
			return d != null && d.isShowing() && (text.equals(String.valueOf(shadowOf(d).getTitle())) || text.equals(String.valueOf(shadowOf(d).getMessage())));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the message dialog and taps its button, as the user does. */
	private static void ok(String message) {
		dialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted, such as the next dialog or a finish.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String row(ListView list, int position, int id) {
		// Renders a fresh row view and reads the TextView with this id.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static String row(LinearLayout rows, int index) {
		// Each child of the ticker board container is a TextView.
		return ((TextView) rows.getChildAt(index)).getText().toString();
	}
}
