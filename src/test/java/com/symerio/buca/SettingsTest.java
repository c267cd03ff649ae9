/*
 * Robolectric tests of Settings: making a profile private, sharing for a set number of hours with
 * its alarm, and the buttons that open other screens. settingsRows() signs in, starts Settings
 * into the settings field and waits for the one row a new account has; plan() reads that account's
 * first profile back from the backend. Failures are produced by deleting the account on the
 * backend, after which the screen must keep its last state.
 */
package com.symerio.buca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.symerio.buca.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, its public/private profiles, sharing with people near by for some hours, and its sub-screens. */
public class SettingsTest extends BucaTestBase {

	private SettingsActivity settings;

	/** Opens Settings for a new account and waits until its profile rows are listed (one per container). */
	private LinearLayout settingsRows(String name, int container) throws Exception {
		signedIn(name);
		settings = start(SettingsActivity.class, new Intent());
		LinearLayout rows = settings.findViewById(container);
		waitUntil(() -> rows.getChildCount() == 1);
		return rows;
	}

	private JSONObject plan() throws Exception {
		return profiles(me.getString("email")).getJSONObject(0);
	}

	private static int colour(View row) {
		// The row colour is read from its ColorDrawable background.
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	@Test
	public void tappingAProfileTurnsItPrivateUnlessTheServerRefuses() throws Exception {
		View row = settingsRows("Pia Public", R.id.bucalist_container).getChildAt(0);
		// Green marks a public profile; a successful tap turns the row white and sets is_public to
		// "0".
		assertEquals(Color.GREEN, colour(row));
		row.performClick();
		waitUntil(() -> "Profile updated successfully.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Color.WHITE, colour(row));
		assertEquals("0", plan().getString("is_public"));

		// With the account deleted, the update fails and the row keeps its white colour.
		Backend.call("action=delete_account&email=" + me.getString("email"));
		row.performClick();
		waitUntil(() -> "Unable to udpate profile".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Color.WHITE, colour(row));
	}

	@Test
	public void sharingForFourHoursNeedsAProfileAndEndsWithItsAlarm() throws Exception {
		LinearLayout rows = settingsRows("Sam Share", R.id.buca_search_container);
		CheckBox hour4 = settings.findViewById(R.id.chk_hour4);
		hour4.performClick();
		// Without a selected profile, the box is left unchecked and a dialog asks for one.
		assertFalse(hour4.isChecked());
		assertEquals("Please select at least one profile to share.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		rows.getChildAt(0).performClick();
		hour4.performClick();
		// Once a profile is selected, the four-hour choice sets TIME_MODE, marks the profile
		// shared, stores its id in selected_profiles and starts BUCALocationService.
		waitUntil(() -> BUCALocationService.TIME_MODE == 4);
		assertEquals("1", plan().getString("is_share"));
		assertEquals(me.getString("profile_id"), pref.getString("selected_profiles", ""));
		assertEquals(BUCALocationService.class.getName(),
				shadowOf(settings.getApplication()).getNextStartedService().getComponent().getClassName());
		ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		// The alarm must fire four hours (4 × 3,600,000 ms) from now, within one minute either
		// way.
		assertEquals(4 * 3600000L, alarm.triggerAtTime - System.currentTimeMillis(), 60000);
		Backend.call("action=delete_account&email=" + me.getString("email")); // switching to 8 hours then fails
		settings.findViewById(R.id.chk_hour8).performClick();
		waitUntil(() -> "error".equals(ShadowToast.getTextOfLatestToast()));
		// A failed switch to eight hours leaves the four-hour alarm as it was.
		assertEquals(alarm.triggerAtTime,
				shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime);

		alarm.operation.send();
		// Firing the alarm's PendingIntent and idling the main looper runs what it posted, which
		// ends the sharing: TIME_MODE goes back to 0, the box is unchecked and the service is
		// stopped.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, BUCALocationService.TIME_MODE);
		assertFalse(hour4.isChecked());
		assertEquals(BUCALocationService.class.getName(),
				shadowOf(settings.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void settingsButtonsOpenAccountExportSyncAndTour() throws Exception {
		settingsRows("Nora Nav", R.id.bucalist_container);
		int[] buttons = { R.id.account, R.id.vcard_export, R.id.sync_contacts, R.id.quick_tour };
		Class<?>[] screens = { AccountActivity.class, ExportVCardActivity.class, SyncContactActivity.class, QuickTourActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			settings.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
		// The profile selected in Settings is held in the static selMyBucaProfile.
		assertEquals(me.getString("profile_id"), SettingsActivity.selMyBucaProfile._ID);
	}
}
