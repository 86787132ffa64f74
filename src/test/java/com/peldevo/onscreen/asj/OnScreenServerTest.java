/*
 * Robolectric tests of OnScreenServer. Creating it adds one overlay layout holding one fly and
 * posts a notification. Broadcasts add or remove flies, and with no flies left a countdown in the
 * notification ends in stopSelf. Each test builds a fresh service in create() and stops every fly
 * afterwards. Movement and the countdown need real time, so tests sleep or poll and then idle the
 * main looper to apply queued updates.
 */
package com.peldevo.onscreen.asj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OnScreenServerTest {

	ServiceController<OnScreenServer> controller;
	OnScreenServer service;

	@Before
	public void create() {
		controller = Robolectric.buildService(OnScreenServer.class).create();
		service = controller.get();
	}

	@After
	public void stopFlies() {
		for (Fly fly : service.flies)
			fly.stop();
	}

	Notification notification() {
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both the normal and the no-flies layouts are read from notification id 73.
		return shadowOf(nm).getNotification(73);
	}

	void broadcast(String action) {
		service.sendBroadcast(new Intent(action));
		// Idling the main looper delivers the broadcast to the service's receiver before this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 50 times at 100 ms, about five seconds, then asserts once more, so a condition
	 * that is never met fails the test.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void createLaysOverlayWithOneCrawlingFlyAndNotification() throws InterruptedException {
		WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		// The overlay layout must be the only view added to the window manager.
		assertEquals(Arrays.asList(service.mainLayout), ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
		assertEquals(1, service.mainLayout.getChildCount());
		assertEquals(R.layout.custom_notification, notification().contentView.getLayoutId());

		Fly fly = service.flies.get(0);
		AbsoluteLayout.LayoutParams start = (AbsoluteLayout.LayoutParams) fly.getLayoutParams();
		// Waits 300 ms of real time for the fly to move, then idles the looper so queued layout
		// changes land before positions are compared.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		AbsoluteLayout.LayoutParams now = (AbsoluteLayout.LayoutParams) fly.getLayoutParams();
		assertNotEquals(Arrays.asList(start.x, start.y), Arrays.asList(now.x, now.y));
		assertTrue(FlyTest.frame(fly).startsWith("f1_"));
	}

	@Test
	public void addButtonAddsFliesUpToTen() {
		// One fly plus twelve adds would make thirteen, but the count stops at ten.
		for (int i = 0; i < 12; i++)
			broadcast(Fly.FLAG_ADD_FLY);
		assertEquals(10, service.mainLayout.getChildCount());
	}

	@Test
	public void removeButtonTakesNewestFlyAndTellsWhenLastIsGone() {
		broadcast(Fly.FLAG_ADD_FLY);
		Fly oldest = service.flies.get(0);
		Fly newest = service.flies.get(1);

		// Remove takes the newest fly. While one fly remains, no last-fly broadcast is sent.
		broadcast(Fly.FLAG_REMOVE_FLY);
		assertNull(newest.getParent());
		assertEquals(service.mainLayout, oldest.getParent());
		assertEquals(0, lastFlyRemovedBroadcasts());

		// Removing the last fly empties the overlay and sends FLAG_LAST_FLY_REMOVED exactly once.
		broadcast(Fly.FLAG_REMOVE_FLY);
		assertEquals(0, service.mainLayout.getChildCount());
		assertEquals(1, lastFlyRemovedBroadcasts());
	}

	long lastFlyRemovedBroadcasts() {
		return shadowOf(service.getApplication()).getBroadcastIntents().stream()
				.filter(intent -> Fly.FLAG_LAST_FLY_REMOVED.equals(intent.getAction())).count();
	}

	@Test
	public void noFliesLeftCountsDownThenStopsService() throws InterruptedException {
		broadcast(Fly.FLAG_REMOVE_FLY);
		// Set after the remove broadcast, so the countdown starts from 2 and the text should read
		// 2, then 1 second, before stopSelf.
		service.timeLeftToStopSelf = 2;
		await(() -> countdown().equals(service.getString(R.string.service_left_time) + " 2 " + service.getString(R.string.second)));
		await(() -> countdown().equals(service.getString(R.string.service_left_time) + " 1 " + service.getString(R.string.second)));
		await(() -> shadowOf(service).isStoppedBySelf());
	}

	String countdown() {
		Notification notification = notification();
		// Returns an empty string until the no-flies layout appears, so await keeps polling
		// instead of failing on a missing text view.
		if (notification.contentView.getLayoutId() != R.layout.notification_no_flies)
			return "";
		// Inflates the RemoteViews against the service to read the countdown text.
		TextView text = notification.contentView.apply(service, null).findViewById(R.id.appCloseTextView);
		return text.getText().toString();
	}

	@Test
	public void destroyTakesOverlayDownAndEndsFlyAndTimerThreads() throws InterruptedException {
		WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		Fly fly = service.flies.get(0);
		// Destroying must remove the overlay and let the timer thread end.
		controller.destroy();
		assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().isEmpty());
		await(() -> !service.timer.isAlive());

		// A short wait and idle flush any move queued before destroy. The position sampled after
		// that must not change over the next 300 ms.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		AbsoluteLayout.LayoutParams stopped = (AbsoluteLayout.LayoutParams) fly.getLayoutParams();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(stopped, fly.getLayoutParams());
	}

	@Test
	public void tapSwatsFlyOffOverlayAndOutOfFlies() throws InterruptedException {
		broadcast(Fly.FLAG_ADD_FLY);
		Fly oldest = service.flies.get(0);
		Fly newest = service.flies.get(1);
		// A tap removes the tapped fly from the overlay. The next remove broadcast then takes the
		// oldest, so the tapped fly has also left the service's fly list, and with none left the
		// notification switches.
		newest.performClick();
		assertNull(newest.getParent());

		broadcast(Fly.FLAG_REMOVE_FLY);
		assertNull(oldest.getParent());
		await(() -> notification().contentView.getLayoutId() == R.layout.notification_no_flies);
	}
}
