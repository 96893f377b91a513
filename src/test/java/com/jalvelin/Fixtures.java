package com.jalvelin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.android.vending.billing.BillingServiceStandIn;
import com.jalvelin.models.Account;
import com.jalvelin.server.ApiServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import main.java.bedrock.Consts;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test fixtures: the API server stand-in on the app's api_url with a small social graph, a signed-in
 * account, and a wait for Retrofit callbacks, which arrive on the (paused) main looper.
 */
public final class Fixtures {

	/**
	 * User ids on the fixture server. ME is the account signed in by most tests.
	 */
	public static final long ME = 1, ALICE = 2, BOB = 3, CAROL = 4, DAVE = 5, ERIN = 6;

	/**
	 * me follows alice, bob and carol; alice and bob follow back (buddies), carol doesn't
	 * (slacker); dave and erin follow me and I don't follow them (fans).
	 */
	public static ApiServer startServer() throws IOException {
		App app = app();
		ApiServer server = new ApiServer(app.getString(R.string.api_url));
		String[] ids = app.getResources().getStringArray(R.array.purchases_ids);
		String[] names = app.getResources().getStringArray(R.array.purchases_names);
		// ids and names are parallel arrays: the plan at index i is named names[i].
		for (int i = 0; i < ids.length; i++) {
			server.addPlan(ids[i], names[i]);
		}
		server.addUser(ME, "me", "Me Myself");
		server.addUser(ALICE, "alice", "Alice");
		server.addUser(BOB, "bob", "Bob");
		server.addUser(CAROL, "carol", "Carol");
		server.addUser(DAVE, "dave", "Dave");
		server.addUser(ERIN, "erin", "Erin");
		for (long friend : new long[] {ALICE, BOB, CAROL}) {
			server.follow(ME, friend);
		}
		// ALICE and BOB appear in both loops, so they are buddies. CAROL is only followed and is
		// the one slacker, 1 of 3 friends or 33 percent. DAVE and ERIN only follow, giving 2 fans.
		for (long follower : new long[] {ALICE, BOB, DAVE, ERIN}) {
			server.follow(follower, ME);
		}
		server.addStatus(ALICE, "Hello from Alice");
		server.start();
		return server;
	}

	/**
	 * Plays the browser on the sign-in page that AuthDialog opens: loads it, submits the screen
	 * name and returns the redirect it answers, the URL the WebView would load next.
	 */
	public static String signInRedirect(String screenName) throws IOException {
		App app = app();
		URL page = new URL(app.getString(R.string.auth_base_url) + app.getString(R.string.auth_url)
				+ app.getAndroidId());
		// The page is loaded once before posting, as a browser would.
		HttpURLConnection get = (HttpURLConnection) page.openConnection();
		get.getInputStream().close();
		HttpURLConnection post = (HttpURLConnection) page.openConnection();
		// Redirects are not followed, so the Location header of the answer itself can be read.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("screen_name=" + screenName).getBytes(StandardCharsets.UTF_8));
		}
		// Sends the form and waits for the answer, before the header is read.
		post.getResponseCode();
		return post.getHeaderField("Location");
	}

	/**
	 * Gives the device an ANDROID_ID, the id the server keeps tokens, plans and registrations
	 * under, as a device has (Robolectric's has none), and rebuilds the client with it.
	 */
	public static void giveDeviceId() {
		App app = app();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		app.editClient(app.getAuthToken());
	}

	/** Signs in as the app does once the sign-in page redirects: token, saved account, active. */
	public static Account signIn(ApiServer server, long userId) {
		App app = app();
		giveDeviceId();
		// The server issues a token for this device id and screen name.
		String token = server.signIn(app.getAndroidId(), server.user(userId).screen_name);
		// Rebuilt with the token so later requests carry X-Auth-Token.
		app.editClient(token);
		Account account = server.account(userId);
		DatabaseManager.getInstance().saveAccount(account);
		app.getSharedPreferences(Consts.DEFAULT_PREFS, Context.MODE_PRIVATE).edit()
				.putLong(Consts.PREFS_ACTIVE_ACCOUNT, userId).commit();
		return account;
	}

	/**
	 * Binds the billing stand-in, with every plan of purchases_ids in its catalog, where the app
	 * binds Google Play's billing service. It owns nothing and refuses purchases.
	 */
	public static BillingServiceStandIn bindBilling() {
		App app = app();
		BillingServiceStandIn billing = new BillingServiceStandIn();
		String[] ids = app.getResources().getStringArray(R.array.purchases_ids);
		String[] names = app.getResources().getStringArray(R.array.purchases_names);
		String[] inapps = app.getResources().getStringArray(R.array.purchases_inapps);
		for (int i = 0; i < ids.length; i++) {
			// Ids listed in purchases_inapps are one-time products and all others subscriptions.
			// Prices follow the index: index 0 costs $1.99, index 2 $3.99.
			String type = Arrays.asList(inapps).contains(ids[i]) ? "inapp" : "subs";
			billing.addProduct(ids[i], type, names[i] + " (Jalvelin)", "The " + names[i] + " plan",
					"$" + (i + 1) + ".99");
		}
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), billing);
		return billing;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void await(BooleanSupplier condition) {
		// Ten seconds of wall time, checked between rounds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			ShadowLooper.idleMainLooper();
			try {
				// The short sleep lets the server and Retrofit's background threads progress
				// before the next round.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// One last idle after the condition holds, so work posted with the satisfying callback
		// also runs before the test asserts.
		ShadowLooper.idleMainLooper();
	}

	public static App app() {
		return (App) RuntimeEnvironment.getApplication();
	}
}
