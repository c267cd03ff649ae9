/*
 * Robolectric tests of the menus reached from Settings, the premium purchase screen, the profile
 * chooser and the quick tour. Screens that Settings opens are started by hand from the intent it
 * recorded, and their results are fed back with receiveResult so the test can check what Settings
 * opens next. answerTo() clicks a button and waits for the answering dialog, skipping the progress
 * dialog, and Backend.grantPurchase is what lets a purchase succeed.
 */
package com.symerio.buca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.symerio.buca.backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The left menu, the right panel, premium features, MyBUCA profiles and the quick tour. */
public class MenusTest extends BucaTestBase {

	/** Clicks the view and returns the message of the dialog (not the progress one) that the app shows next. */
	private static String answerTo(View button) {
		// Compared by identity with the dialog shown before the click; a ProgressDialog shown
		// while the request runs does not count as the answer, so the wait goes on until the next
		// dialog appears.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		button.performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void leftMenuEntryOpensItsScreenAndSharingSendsTheAppText() throws Exception {
		signedIn("Lena Menu");
		SettingsActivity settings = start(SettingsActivity.class, new Intent());
		settings.getActionBar().getCustomView().findViewById(R.id.left_menu).performClick();
		// The left menu is started for a result, so Settings acts on the index the menu returns.
		IntentForResult opened = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(LeftMenuActivity.class.getName(), opened.intent.getComponent().getClassName());

		LeftMenuActivity menu = start(LeftMenuActivity.class, opened.intent);
		ListView entries = menu.findViewById(R.id.listview);
		assertEquals("Ticker board", entries.getItemAtPosition(3));
		// Position 3 finishes the menu with item_index 3; handing that result back to Settings
		// makes it open the ticker board.
		entries.performItemClick(entries.getChildAt(3), 3, 3);
		assertTrue(menu.isFinishing());
		assertEquals(3, shadowOf(menu).getResultIntent().getIntExtra("item_index", -1));
		shadowOf(settings).receiveResult(opened.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		assertEquals(TickerBoardActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		menu = start(LeftMenuActivity.class, opened.intent);
		menu.findViewById(R.id.share_with_contact).performClick();
		// The started intent wraps the send intent under EXTRA_INTENT, as a chooser intent does.
		Intent send = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(menu.getString(R.string.share_app_msg), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void rightPanelSharesAProfileWithAUserNearBy() throws Exception {
		JSONObject bea = account("Bea Near");
		String beaEmail = bea.getString("email");
		// The other account gets a stored location and a shared profile before the signed-in
		// account exists; the simulated GPS fix below differs from that location by 0.001 degrees
		// in each coordinate.
		Backend.call("action=update_user_location&email=" + beaEmail + "&latitude=-54.2801&longitude=-36.5082");
		Backend.call("action=share_user_profile&email=" + beaEmail + "&profile_id=" + bea.getString("profile_id"));
		signedIn("Carl Here");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-54.2811);
		here.setLongitude(-36.5092);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		SettingsActivity settings = start(SettingsActivity.class, new Intent());
		settings.getActionBar().getCustomView().findViewById(R.id.right_menu).performClick();
		// The panel is started by hand from the intent Settings recorded.
		LocalBucasActivity panel = start(LocalBucasActivity.class, shadowOf(settings).getNextStartedActivity());
		ListView users = panel.findViewById(R.id.near_users), mine = panel.findViewById(R.id.my_profiles);
		// Exactly one user near by and one profile of the signed-in account are expected.
		waitUntil(() -> users.getChildCount() == 1 && mine.getChildCount() == 1);
		users.getChildAt(0).performClick();
		mine.getChildAt(0).performClick();
		((EditText) panel.findViewById(R.id.note)).setText("Met at the harbour");
		assertEquals(panel.getString(R.string.local_bucas_shared), answerTo(panel.findViewById(R.id.share)));

		// The share arrives as a pending invitation to the other account, carrying the sender's
		// email, profile id and note.
		JSONObject invitation = new JSONArray(Backend.call("action=pending_user_invitation&email=" + beaEmail)).getJSONObject(0);
		assertEquals(me.getString("email"), invitation.getString("sender_email"));
		assertEquals(me.getString("profile_id"), invitation.getString("sender_profile_id"));
		assertEquals("Met at the harbour", invitation.getString("sender_note"));
	}

	@Test
	public void purchasesStayUnpaidUntilTheServerGrantsOne() throws Exception {
		signedIn("Pete Premium");
		String email = me.getString("email");
		SettingsActivity settings = start(SettingsActivity.class, new Intent());
		settings.getActionBar().getCustomView().findViewById(R.id.left_menu).performClick();
		// Hands Settings the result the left menu gives for index 1, without running the menu;
		// Settings then starts the premium screen for a result.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("item_index", 1));
		IntentForResult opened = shadowOf(settings).getNextStartedActivityForResult();
		PremiumFeaturesActivity premium = start(PremiumFeaturesActivity.class, opened.intent);
		((EditText) premium.findViewById(R.id.profile_name)).setText("Home");
		((EditText) premium.findViewById(R.id.buca_id)).setText("@home" + System.nanoTime());
		((EditText) premium.findViewById(R.id.promo_code)).setText("FREE2014");

		// Neither the promotion code nor any of the three purchases succeeds while the server has
		// granted nothing, so the screen's result stays cancelled and the account keeps its one
		// profile.
		assertEquals("Invalid promotion code", answerTo(premium.findViewById(R.id.apply_promo)));
		for (int buy : new int[] { R.id.buy_profile, R.id.buy_update_profile, R.id.full_purchase })
			assertEquals("Payment required: no payment was made", answerTo(premium.findViewById(buy)));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(premium).getResultCode());
		assertEquals(1, profiles(email).length());

		// Once a purchase of add_bucaprofileplan is granted, buying a profile adds it as the
		// second profile and sets RESULT_OK.
		Backend.grantPurchase(email, "add_bucaprofileplan");
		assertEquals(premium.getString(R.string.premium_purchase_done), answerTo(premium.findViewById(R.id.buy_profile)));
		assertEquals(Activity.RESULT_OK, shadowOf(premium).getResultCode());
		assertEquals("Home", profiles(email).getJSONObject(1).getString("profile_name"));
		// Passing RESULT_OK back to Settings makes it list the new profile as a second row.
		shadowOf(settings).receiveResult(opened.intent, Activity.RESULT_OK, null);
		LinearLayout rows = settings.findViewById(R.id.bucalist_container);
		waitUntil(() -> rows.getChildCount() == 2);
	}

	@Test
	public void choosingAnotherProfileMakesItTheActiveOne() throws Exception {
		signedIn("Max Multi");
		Backend.grantPurchase(me.getString("email"), "add_bucaprofileplan");
		// Adds the second profile straight through the backend after granting the purchase;
		// System.nanoTime keeps its buca id unique across runs.
		JSONObject home = new JSONObject(Backend.call("action=add_bucaprofileplan&email=" + me.getString("email")
				+ "&profile_name=Home&buca_id=@home" + System.nanoTime()));
		MyBucaProfileListActivity screen = start(MyBucaProfileListActivity.class, new Intent());
		ListView list = screen.getListView();
		waitUntil(() -> list.getChildCount() == 2);
		assertEquals("Home", ((TextView) list.getChildAt(1)).getText().toString());
		// Choosing row 1 stores its id and name in the preferences and restarts the main tabs with
		// change_profile set.
		list.performItemClick(list.getChildAt(1), 1, 1);

		assertEquals(home.getString("profile_id"), pref.getString("MYBUCA_ID", ""));
		assertEquals("Home", pref.getString("MYBUCA_NAME", ""));
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals(BucaMainTabActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("change_profile", false));
	}

	@Test
	public void quickTourStepsThroughSevenPages() {
		QuickTourActivity tour = start(QuickTourActivity.class, new Intent());
		View back = tour.findViewById(R.id.back_btn), next = tour.findViewById(R.id.continue_btn);
		assertEquals(View.INVISIBLE, back.getVisibility());
		// Six continue clicks step from page 0 to page 6, the seventh and last page.
		for (int page = 1; page < 7; page++) {
			next.performClick();
			assertEquals(page, QuickTourActivity.vpPager.getCurrentItem());
		}
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(View.INVISIBLE, next.getVisibility());
		// performClick still calls the listener of an invisible view, so this checks that the
		// listener itself stops at the last page.
		next.performClick();
		assertEquals(6, QuickTourActivity.vpPager.getCurrentItem());
		back.performClick();
		assertEquals(5, QuickTourActivity.vpPager.getCurrentItem());
		assertEquals(View.VISIBLE, next.getVisibility());
		tour.findViewById(R.id.letsBuca_btn).performClick();
		assertTrue(tour.isFinishing());
	}
}
