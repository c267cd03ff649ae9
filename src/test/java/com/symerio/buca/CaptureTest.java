/*
 * Drives the camera flows through their confirmation dialogs, on a device with a camera feature
 * and mounted external storage set up before each test. The capture tab's result is read back from
 * the backend's pending list. The capture screen's result is read from the intent it finishes
 * with. dialog finds each prompt by its message or title while the looper runs.
 */
package com.symerio.buca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.symerio.buca.backend.Backend;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Photographing a card for transcription (capture tab) and one photo for the card editor. */
public class CaptureTest extends BucaTestBase {

	@Before
	public void device() {
		// Both device facts are set before every test; a test may change storage afterwards, as
		// the second test does.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Waits until a dialog with this message (or title) is showing and returns the latest such. */
	static AlertDialog dialog(String text) {
		// A one-element array carries the match out of the lambda, which can only capture
		// effectively final variables. Each round scans every shown dialog and keeps the last
		// showing one whose message or title equals text. String.valueOf turns a missing message
		// into "null", so equals never throws.
		AlertDialog[] found = new AlertDialog[1];
		waitUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d instanceof AlertDialog && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))
						|| text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void frontAndBackGoForTranscriptionIntoThePickedProfile() throws Exception {
		signedIn("Cat Reed");
		String email = me.getString("email");
		// Creating a second profile needs the purchase granted first.
		Backend.grantPurchase(email, "add_bucaprofileplan");
		String home = new JSONObject(Backend.call("action=add_bucaprofileplan&email=" + email + "&profile_name=Home"))
				.getString("profile_id");
		BucaMainTabActivity tabs = start(BucaMainTabActivity.class, new Intent());
		BucaMainTabActivity.mViewPager.setCurrentItem(0);
		View shutter = tabs.findViewById(R.id.capture_btn);

		// Two confirmed shutter presses give front and back images. Then the profile chooser
		// opens, and item 1 is Home, the profile added second, as the checks below prove.
		shutter.performClick();
		dialog(context.getString(R.string.front_card)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shutter.performClick();
		dialog(context.getString(R.string.back_card)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(dialog("Select MyBUCA Profile")).clickOnItem(1);
		dialog("Thank You!\nImage(s) sent for transcription and will be added to your contacts");

		// The transcription request must land only under Home: one entry with both images
		// uploaded, and none under the Work profile.
		JSONArray pending = new JSONArray(Backend.call("action=get_usercontact_pending&email=" + email + "&profile_id=" + home));
		assertEquals(1, pending.length());
		assertTrue(pending.getJSONObject(0).getString("front_card").startsWith("http://www.app.example/uploads/"));
		assertTrue(pending.getJSONObject(0).getString("back_card").startsWith("http://www.app.example/uploads/"));
		assertEquals(0, new JSONArray(Backend.call("action=get_usercontact_pending&email=" + email + "&profile_id="
				+ me.getString("profile_id"))).length());
	}

	@Test
	public void aTapFocusesThereAndACardIsPhotographedWithoutExternalStorage() throws Exception {
		signedIn("Eve Park");
		// Storage is unmounted after the per-test setup mounted it, and the shutter must still
		// lead to the front-card prompt.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		BucaMainTabActivity tabs = start(BucaMainTabActivity.class, new Intent());
		BucaMainTabActivity.mViewPager.setCurrentItem(0);
		View preview = ((ViewGroup) tabs.findViewById(R.id.camera_preview)).getChildAt(0);
		// The touch lands at the preview's middle in view pixels; the camera is then read from the
		// preview's private mCamera field by reflection.
		preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, preview.getWidth() / 2f, preview.getHeight() / 2f, 0));
		Camera camera = ReflectionHelpers.getField(preview, "mCamera");
		// the camera's focus area runs from -1000 to 1000 across the preview, so its middle is 0, 0
		assertTrue(camera.getParameters().getFocusAreas().get(0).rect.contains(0, 0));

		tabs.findViewById(R.id.capture_btn).performClick();
		dialog(context.getString(R.string.front_card));
	}

	@Test
	public void onePhotoForTheCardEditorIsRetakenThenReturned() throws Exception {
		signedIn("Dan Fox");
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class,
				new Intent(context, CaptureActivity.class).putExtra("isRequested", true)).setup();
		CaptureActivity capture = controller.get();
		File images = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name) + "/images");
		// Counts the files already in the app's image folder, or 0 if the folder is missing, so
		// the retake can be shown to leave no file behind.
		int before = images.isDirectory() ? images.list().length : 0;

		capture.findViewById(R.id.capture_btn).performClick();
		// The neutral button retakes: the count returning to its earlier value shows the image
		// file is removed, and the screen stays open.
		dialog("Use this image?").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitUntil(() -> images.list().length == before);
		assertFalse(capture.isFinishing());

		capture.findViewById(R.id.capture_btn).performClick();
		// The positive button accepts: the screen finishes with RESULT_OK and a result whose data
		// is the path of an existing file, plus an orientation extra.
		dialog("Use this image?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(capture::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		Intent result = shadowOf(capture).getResultIntent();
		assertTrue(new File(result.getData().getPath()).isFile());
		assertTrue(result.hasExtra("orientation"));
	}
}
