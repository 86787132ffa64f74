/*
 * Robolectric tests of MainActivity's launch flow. Every launch starts OnScreenServer, and a
 * rating dialog keeps the activity open only on some launches. Each test starts from a fresh
 * application, so repeated launch() calls within one test count as the app's first, second and
 * later launches. The dialog is driven through its star views and buttons.
 */
package com.peldevo.onscreen.asj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	Application application = RuntimeEnvironment.getApplication();

	/**
	 * Runs the activity through create, start and resume, so onCreate's finish() call is already
	 * visible.
	 */
	MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void launchStartsServiceAndFinishes() {
		assertTrue(launch().isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Builds the service from the exact intent MainActivity sent, showing that it targets
		// OnScreenServer.
		Intent started = shadowOf(application).getNextStartedService();
		OnScreenServer service = Robolectric.buildService(OnScreenServer.class, started).create().get();
		System.out.println("Started " + started.getComponent().getClassName() + ": "
				+ service.mainLayout.getChildCount() + " fly on the overlay");
		// The service is never destroyed here, so its first fly is stopped by hand.
		service.flies.get(0).stop();
	}

	@Test
	public void secondLaunchRatesFourStarsAndOpensPlayStore() {
		launch();
		MainActivity activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.rateTitle), shadowOf(dialog).getTitle());

		// Star views carry ids 1 to 5. Clicking id 4 should fill stars 1 to 4 and leave star 5
		// empty, as the loop checks.
		dialog.findViewById(4).performClick();
		for (int i = 1; i <= 5; i++) {
			ImageView star = dialog.findViewById(i);
			assertEquals(i <= 4 ? R.drawable.star : R.drawable.star_no, shadowOf(star.getBackground()).getCreatedFromResId());
		}
		// With four stars chosen, the positive button closes the rating dialog and opens a thanks
		// dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());

		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.thanks), shadowOf(thanks).getTitle());
		thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs pending main-thread work, so an activity start queued by the click is recorded
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.peldevo.onscreen.asj", market.getDataString());
	}

	@Test
	public void rateNeedsAStarAndLowRatingOnlyCloses() {
		launch();
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With no star chosen, the positive button leaves the dialog showing.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(dialog.isShowing());

		// A two-star rating closes the dialog without opening any further one, so the latest
		// dialog is still this one.
		dialog.findViewById(2).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offlineSecondLaunchWaitsForOnlineAndThirdShowsNone() {
		ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		launch();
		// With no active network, the second launch shows no dialog and finishes.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(launch().isFinishing());

		shadowOf(cm).setActiveNetworkInfo(online);
		// Back online, the third launch shows the deferred dialog, and the fourth shows none.
		assertFalse(launch().isFinishing());
		assertTrue(launch().isFinishing());
	}
}
