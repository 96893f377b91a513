/*
 * Drives paid features through the account and accounts screens with ME signed in and the billing
 * service bound. Tapping a locked screen opens an offer for its plan, and the ad banner shows
 * until the Ad-free plan is bought. Each test starts and ends with BaseActivity.sPurchases
 * cleared, so a purchase recorded in one test doesn't carry into the next.
 */
package com.jalvelin;

import static com.jalvelin.Fixtures.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.jalvelin.activities.AccountActivity;
import com.jalvelin.activities.AccountsActivity;
import com.jalvelin.activities.ShopActivity;
import com.jalvelin.activities.UnfollowersActivity;
import com.jalvelin.server.ApiServer;

import main.java.bedrock.activities.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Paid screens open the purchase popup instead; ads show until the ad-free plan is bought. */
@RunWith(RobolectricTestRunner.class)
// Tall enough for the account screen to lay out its history row
@Config(qualifiers = "h1000dp")
public class PurchaseCheckTest {

	private ApiServer mServer;

	@Before
	public void setUp() throws Exception {
		// sPurchases is static, so it is reset before each test as well as after.
		BaseActivity.sPurchases = null;
		mServer = Fixtures.startServer();
		// Signing in saves ME as the active account, so the account screen opens on it.
		Fixtures.signIn(mServer, ME);
		Fixtures.bindBilling();
	}

	@After
	public void tearDown() {
		mServer.stop();
		BaseActivity.sPurchases = null;
	}

	private static AccountActivity openAccount(ActivityController<AccountActivity> controller) {
		final AccountActivity account = controller.setup().get();
		// The unfollowers row may not be laid out right after setup, so this waits until it
		// exists.
		Fixtures.await(() -> account.findViewById(R.id.unfollowers_menu) != null);
		return account;
	}

	/** Waits for the offer dialog; the progress dialog shown before it has no title. */
	private static AlertDialog awaitOffer() {
		Fixtures.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().length() > 0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void paidScreenOpensThePlanOfferAndMorePlansOpensTheShop() {
		final AccountActivity account = openAccount(Robolectric.buildActivity(AccountActivity.class));
		account.findViewById(R.id.unfollowers_menu).performClick();
		AlertDialog offer = awaitOffer();
		assertEquals("History Upgrade", shadowOf(offer).getTitle().toString());
		// bindBilling prices the plan at index i as $(i+1).99, so $3.99 means History is the third
		// id in purchases_ids. The price sits on the negative button and the more-plans choice on
		// the positive one.
		assertEquals("$3.99", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertNull(shadowOf(account).peekNextStartedActivity());

		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixtures.await(() -> shadowOf(account).peekNextStartedActivity() != null);
		assertEquals(ShopActivity.class.getName(),
				shadowOf(account).getNextStartedActivity().getComponent().getClassName());

		// Once the plan is bought the screen itself opens
		account.onUpgradeSuccess("History");
		// The next tap is made only once sPurchases holds History.
		Fixtures.await(() -> BaseActivity.sPurchases.contains("History"));
		account.findViewById(R.id.unfollowers_menu).performClick();
		Intent next = shadowOf(account).getNextStartedActivity();
		assertEquals(UnfollowersActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void secondAccountNeedsTheMultiAccountPlan() {
		AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		// ME is already saved, so adding another account asks for the Multi-account plan.
		accounts.findViewById(R.id.login_btn).performClick();
		AlertDialog offer = awaitOffer();
		assertEquals("Multi-account Upgrade", shadowOf(offer).getTitle().toString());
		// Its price button asks billing, which refuses unpaid
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The refusal comes back as response code 3, which the app shows in this toast.
		Fixtures.await(() -> ShadowToast.showedToast("Error making purchase intent (3)"));
	}

	@Test
	public void bannerOnListedScreensUntilTheAdFreePlanIsBought() {
		ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class);
		AccountActivity account = openAccount(controller);
		final View banner = account.mAdView;
		// The banner is placed inside the first child of the window's content view.
		assertEquals(((ViewGroup) account.findViewById(android.R.id.content)).getChildAt(0),
				banner.getParent());
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The shop is not listed in admob_activities
		assertNull(Robolectric.buildActivity(ShopActivity.class).setup().get().mAdView);

		account.onUpgradeSuccess("Ad-free");
		// Buying Ad-free hides the banner on the open screen without restarting it.
		Fixtures.await(() -> banner.getVisibility() == View.GONE);
		// Coming back, the stored plan keeps it hidden
		controller.pause().resume();
		assertEquals(View.GONE, banner.getVisibility());
	}
}
