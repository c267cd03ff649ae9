/*
 * Starts the launcher twice, first with no account signed in and then after signedIn, and checks
 * which screen it opens each time.
 */
package com.symerio.buca;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** The launcher opens the sign-in screen without a stored session, the main tabs with one. */
public class StartTest extends BucaTestBase {

	@Test
	public void launcherOpensSignInWithoutSessionAndMainTabsWithOne() throws Exception {
		SplashActivity splash = start(SplashActivity.class, new Intent());
		// The next screen is not started within start(), so the test polls with peek, which leaves
		// the intent in place for the get call below.
		waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(SignInActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		signedIn("Ann Lee");
		SplashActivity again = start(SplashActivity.class, new Intent());
		waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(BucaMainTabActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
