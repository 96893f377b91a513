/*
 * Robolectric tests drive the account list screen against a local ApiServer that Fixtures starts
 * before each test and the test stops after it. Each test builds AccountsActivity through its full
 * lifecycle and then clicks the login button or a stored account's row. It then checks the saved
 * account, the default preferences, the next started intent, and any dialogs or toasts.
 * BaseActivity.sPurchases is static and outlives a single test, so it is cleared on both sides of
 * every test to keep one test's plans from changing what the login button does in the next.
 */
package com.jalvelin.activities;

import static com.jalvelin.Fixtures.ALICE;
import static com.jalvelin.Fixtures.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvelin.DatabaseManager;
import com.jalvelin.Fixtures;
import com.jalvelin.R;
import com.jalvelin.models.Account;
import com.jalvelin.server.ApiServer;


import main.java.bedrock.Consts;
import main.java.bedrock.activities.AuthDialog;
import main.java.bedrock.activities.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest {

	private ApiServer mServer;

	@Before
	public void setUp() throws Exception {
		// Clearing before the server starts means the button's choice (sign-in, purchase popup or
		// maximum toast) depends only on what this test sets up.
		BaseActivity.sPurchases = null;
		mServer = Fixtures.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
		BaseActivity.sPurchases = null;
	}

	@Test
	public void signInSavesTheAccountStoresTheTokenAndOpensIt() throws Exception {
		AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		// The click only queues the dialog fragment's transaction; authDialog runs the main looper
		// before looking it up.
		activity.findViewById(R.id.login_btn).performClick();
		AuthDialog dialog = authDialog(activity);
		assertNotNull(dialog);

		// The test plays the browser: it opens the sign-in page, submits it, and hands the final
		// redirect to the dialog's WebView client.
		String redirect = Fixtures.signInRedirect("me");
		WebView webView = (WebView) dialog.getView().findViewById(R.id.web_oauth);
		shadowOf(webView).getWebViewClient().onPageStarted(webView, redirect, null);
		// Saving the account and starting the next screen happen asynchronously, so the test waits
		// for a queued intent; peek leaves it in place for getNextStartedActivity below.
		Fixtures.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

		assertEquals("me", DatabaseManager.getInstance().getAccount(ME).screen_name);
		SharedPreferences prefs = activity.getSharedPreferences(Consts.DEFAULT_PREFS, Context.MODE_PRIVATE);
		// The token expected in preferences is read from the redirect's auth_token parameter, so
		// the check is that the app stored exactly what the server issued.
		String token = Uri.parse(redirect).getQueryParameter("auth_token");
		assertNotNull(token);
		assertEquals(token, prefs.getString(Consts.PREFS_AUTH_TOKEN, null));
		// The -1 default makes a missing active-account entry fail instead of matching by
		// accident.
		assertEquals(ME, prefs.getLong(Consts.PREFS_ACTIVE_ACCOUNT, -1));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void secondAccountWithoutTheMultiAccountPlanOpensThePurchasePopup() {
		// With ME already signed in, pressing login means adding a second account; binding billing
		// lets the popup fetch the plan's price.
		Fixtures.signIn(mServer, ME);
		Fixtures.bindBilling();
		AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		activity.findViewById(R.id.login_btn).performClick();
		// The popup shows a progress dialog (an AlertDialog too) until the plan's details arrive.
		Fixtures.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// No sign-in dialog is shown while the plan is missing.
		assertNull(authDialog(activity));
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(popup.isShowing());
		// The price on the negative button comes from billing's plan details.
		assertEquals("$2.99", popup.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void withTheMultiAccountPlanAccountsAreAddedUpToTheMaximum() {
		int maximum = Fixtures.app().getResources().getInteger(R.integer.accounts_maximum);
		// This saves maximum - 1 accounts; for example, with a maximum of 5 it saves ids ME
		// through ME + 3, leaving room for exactly one more.
		for (long id = ME; id < ME + maximum - 1; id++) {
			DatabaseManager.getInstance().saveAccount(mServer.account(id));
		}
		AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		// addPurchase grants the multi-account plan directly, without going through billing.
		activity.addPurchase(activity.getString(R.string.purchases_multiaccount));
		activity.findViewById(R.id.login_btn).performClick();
		assertNotNull(authDialog(activity));

		// One more account reaches the maximum, and a fresh activity is built so that it reads the
		// new count.
		DatabaseManager.getInstance().saveAccount(mServer.account(ME + maximum - 1));
		activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		activity.findViewById(R.id.login_btn).performClick();
		assertNull(authDialog(activity));
		assertEquals("Maximum number of accounts created", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutNetworkSignInOnlyShowsAToast() {
		AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		// With no active network info, the device looks offline.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		activity.findViewById(R.id.login_btn).performClick();
		assertNull(authDialog(activity));
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingAStoredAccountMakesItActiveAndOpensIt() {
		Fixtures.signIn(mServer, ME);
		DatabaseManager.getInstance().saveAccount(mServer.account(ALICE));
		AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.main_list);
		// List rows are created asynchronously, so the test waits for both.
		Fixtures.await(() -> list.getChildCount() == 2);
		// The row order is not fixed by the test, so Alice's position is taken from the adapter
		// rather than assumed.
		int position = ((Account) list.getAdapter().getItem(0)).id == ALICE ? 0 : 1;
		assertEquals("@alice", ((TextView) list.getChildAt(position).findViewById(R.id.screen_name)).getText().toString());
		// The id passed with the click is ALICE's.
		list.performItemClick(list.getChildAt(position), position, ALICE);

		assertEquals(ALICE, activity.getSharedPreferences(Consts.DEFAULT_PREFS, Context.MODE_PRIVATE)
				.getLong(Consts.PREFS_ACTIVE_ACCOUNT, -1));
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Building AccountActivity from the started intent checks that the intent alone carries
		// enough to open Alice's account.
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
		assertEquals("@alice", ((TextView) account.findViewById(R.id.screen_name)).getText().toString());
	}

	/**
	 * Runs the main looper so pending fragment transactions commit, then returns the "dialog"
	 * fragment; null means sign-in was not offered.
	 */
	private static AuthDialog authDialog(AccountsActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return (AuthDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
	}
}
