/*
 * Drives the app's GCM handling under Robolectric. Each test sends REGISTRATION or RECEIVE
 * broadcasts, then runs the GCMIntentService start that follows directly on the test thread. It
 * checks GCM preferences, the registration held by the ApiServer from Fixtures, scheduled retry
 * alarms and posted notifications. setUp ensures the retry receiver is registered and starts a
 * fresh server, which tearDown stops. Tests that need failed syncs stop the server first.
 */
package main.java.bedrock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.jalvelin.App;
import com.jalvelin.Fixtures;
import com.jalvelin.activities.AccountActivity;
import com.jalvelin.activities.ShopActivity;
import com.jalvelin.server.ApiServer;

import java.util.HashSet;
import java.util.Set;

import main.java.bedrock.activities.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Plays the GCM service on the device: REGISTRATION and RECEIVE broadcasts, then runs GCMIntentService. */
@RunWith(RobolectricTestRunner.class)
public class GcmTest {

	private App app;
	private ApiServer server;
	private SharedPreferences gcmPrefs;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		app = Fixtures.app();
		Fixtures.giveDeviceId();
		// Statics outlive each test's application under Robolectric; a new process's start-up
		// registers the retry receiver
		if (shadowOf(app).getReceiversForIntent(new Intent(app.getString(R.string.gcm_retry_intent))).isEmpty()) {
			// The static is cleared before registering, since it can still hold a receiver from an
			// earlier test's application while this application has none for the retry action.
			GCMHelper.sRetryReceiver = null;
			GCMHelper.startRetryReceiver(app);
		}
		gcmPrefs = app.getSharedPreferences(Consts.GCM_SHARED_PREFS, Context.MODE_PRIVATE);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Each test gets its own server. stop does nothing on a server already stopped, so
		// tearDown is harmless after a test stops it, and it stops the replacement when a test
		// starts one.
		server = Fixtures.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void registrationIdIsSavedAndSyncedToTheServer() {
		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		// The test waits on the synced flag instead of asserting it at once, because the sync with
		// the server may finish after the service call returns.
		Fixtures.await(() -> gcmPrefs.getBoolean(Consts.GCM_PREFS_SYNCED, false));
		assertEquals("reg-1", gcmPrefs.getString(Consts.GCM_PREFS_ID, null));
		// The server keys registrations by the X-Device-Id the app sends, which this expects to be
		// the Android id.
		assertEquals("reg-1", server.registrationId(app.getAndroidId()));
		// Success re-checks the registration: nothing more is started or scheduled
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void failedSyncIsRetriedWithDoublingCappedBackoffUntilItSyncs() throws Exception {
		server.stop();
		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		// This is the expected delay of the next retry alarm. It doubles per failed attempt up to
		// GCM_MAX_BACKOFF. For example, with a default of 3 s and a cap of 60 s, the delays would
		// run 3, 6, 12, 24, 48, 60, 60, 60, 60. The assertion after the loop needs the cap reached
		// within nine doublings.
		long backoff = Consts.GCM_DEFAULT_BACKOFF;
		for (int attempt = 0; attempt < 9; attempt++) {
			Fixtures.await(() -> alarms.peekNextScheduledAlarm() != null);
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
			// Exact equality holds only if the clock does not move between the app scheduling the
			// alarm and this check.
			assertEquals(backoff, alarm.triggerAtTime - SystemClock.elapsedRealtime());
			Intent retry = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(app.getString(R.string.gcm_retry_intent), retry.getAction());
			assertNotNull(retry.getStringExtra("token"));
			// Passing true as the default makes a missing flag fail here as well as a true one.
			assertFalse(gcmPrefs.getBoolean(Consts.GCM_PREFS_SYNCED, true));
			// The server is restarted just before the ninth alarm fires, so that retry is the one
			// that succeeds and no further alarm follows.
			if (attempt == 8) {
				server = Fixtures.startServer();
			}
			// Firing the PendingIntent delivers the retry broadcast, and runGcmService then runs
			// the service start it causes.
			alarm.operation.send();
			runGcmService();
			backoff = Math.min(backoff * 2, Consts.GCM_MAX_BACKOFF);
		}
		assertEquals(Consts.GCM_MAX_BACKOFF, backoff);
		Fixtures.await(() -> gcmPrefs.getBoolean(Consts.GCM_PREFS_SYNCED, false));
		assertEquals("reg-1", server.registrationId(app.getAndroidId()));
		// A successful sync must leave no alarm pending.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void aPendingRegistrationRetryAndASyncRetryKeepTheirOwnKind() {
		server.stop();
		// With the server down, the error asks for a registration retry. The new id that follows
		// fails to sync, which asks for a sync retry, so two alarms are expected.
		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		Fixtures.await(() -> alarms.getScheduledAlarms().size() == 2);
		// The set ends with two members only when one alarm's sync extra is true and the other's
		// false.
		Set<Boolean> sync = new HashSet<Boolean>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			sync.add(shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("sync", false));
		}
		assertEquals(2, sync.size());
	}

	@Test
	public void unregistrationRemovesTheDeviceFromTheServerAndClearsTheId() {
		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		// The registration must reach the server first, or the null check after unregistering
		// would pass at once.
		Fixtures.await(() -> server.registrationId(app.getAndroidId()) != null);
		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "true"));
		Fixtures.await(() -> server.registrationId(app.getAndroidId()) == null);
		assertNull(gcmPrefs.getString(Consts.GCM_PREFS_ID, null));
	}

	@Test
	public void notificationOpensTheLauncherOrTheNamedClass() {
		// No notification_id is given here, and the assertions find this one under id 0. These
		// version bounds must admit the app under test, while the bounds 2 and 0 in the next test
		// must not.
		broadcast(message("title", "Unfollowed", "message", "Carol unfollowed you",
				"version_gte", "1", "version_lte", "1"));
		broadcast(message("title", "Shop", "message", "New plans", "notification_id", "2",
				"launch", ShopActivity.class.getName()));
		// A launch class that does not exist is expected to open the same activity as no launch
		// class at all.
		broadcast(message("title", "Lost", "message", "Nowhere", "notification_id", "3",
				"launch", "com.jalvelin.activities.NoSuchActivity"));
		ShadowNotificationManager notifications = notifications();
		Notification first = notifications.getNotification(0);
		assertEquals("Unfollowed", first.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Carol unfollowed you", first.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(AccountActivity.class.getName(), opens(first));
		assertEquals(ShopActivity.class.getName(), opens(notifications.getNotification(2)));
		assertEquals(AccountActivity.class.getName(), opens(notifications.getNotification(3)));
	}

	@Test
	public void testAndOtherVersionsMessagesPostNothing() {
		broadcast(message("test", "true", "title", "Test", "message", "Test"));
		broadcast(message("version_gte", "2", "title", "Newer", "message", "Only for newer versions"));
		broadcast(message("version_lte", "0", "title", "Older", "message", "Only for older versions"));
		assertEquals(0, notifications().size());
	}

	@Test
	public void expiredPlanIsRemovedFromThePurchases() {
		// The plan is owned in the billing stand-in and stored by the shop's restore
		Fixtures.bindBilling().addOwnedItem(app.getPackageName(), "com.jalvelin.history");
		final ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
		// Restore can only work once the shop's billing service is bound, so the test waits for it
		// before choosing the menu item.
		Fixtures.await(() -> shop.mSubscriptions.getService() != null);
		shop.onOptionsItemSelected(new ActionMenuItem(shop, 0, R.id.menu_restore, 0, 0, "Restore"));
		SharedPreferences purchases = app.getSharedPreferences(Consts.PURCHASES_PREFS, Context.MODE_PRIVATE);
		// Both the stored preference and the in-memory set must hold the plan before the expiry
		// message, so the checks after it show removal from each.
		Fixtures.await(() -> purchases.getBoolean("History", false) && BaseActivity.sPurchases.contains("History"));
		// The expiry is handled within broadcast, because the service runs on this thread, so the
		// removals are checked without waiting.
		broadcast(message("expired", "History"));
		assertFalse(purchases.contains("History"));
		assertFalse(BaseActivity.sPurchases.contains("History"));
	}

	/**
	 * Every broadcast sent through here must lead to a GCMIntentService start, or runGcmService
	 * fails.
	 */
	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		runGcmService();
	}

	/** Runs the GCMIntentService start that the receiver made, skipping the start-up REGISTER. */
	private void runGcmService() {
		// Idling the main looper delivers the broadcast to the receiver before its service starts
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		// Each started-service intent read here is consumed, so a later call sees only newer
		// starts. Starts with no component or for another class are skipped until one for
		// GCMIntentService turns up.
		do {
			service = shadowOf(app).getNextStartedService();
			assertNotNull("GCMIntentService not started", service);
		} while (service.getComponent() == null
				|| !service.getComponent().getClassName().equals(GCMIntentService.class.getName()));
		// onHandleIntent is called directly on this thread rather than on the service's own
		// worker, so the handling is done when this returns.
		Robolectric.buildService(GCMIntentService.class, service).create().get().onHandleIntent(service);
	}

	/**
	 * Extras come as alternating names and values. For example, message("expired", "History") adds
	 * one extra. An odd count throws ArrayIndexOutOfBoundsException at the last name.
	 */
	private static Intent message(String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Returns the class that the notification's content PendingIntent would start.
	 */
	private static String opens(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}
}
