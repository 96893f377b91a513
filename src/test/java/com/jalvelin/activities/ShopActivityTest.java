/*
 * Tests the shop screen, which lists three plans priced by the billing service that Fixtures
 * binds, against a local server and with a device id set. openShop waits until all three rows
 * exist. Restore sends owned plans to the server, and a plan is recorded in purchase preferences
 * and BaseActivity.sPurchases only once the server accepts it. Because restore and clear write to
 * the static sPurchases, it is cleared before and after each test. The restore test runs its
 * phases on one activity and one menu: an empty restore, a successful one, one with the server
 * stopped, and then clear.
 */
package com.jalvelin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.android.vending.billing.BillingServiceStandIn;
import com.jalvelin.Fixtures;
import com.jalvelin.R;
import com.jalvelin.server.ApiServer;

import main.java.bedrock.Consts;
import main.java.bedrock.activities.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

	private ApiServer mServer;
	private BillingServiceStandIn mBilling;

	@Before
	public void setUp() throws Exception {
		BaseActivity.sPurchases = null;
		mServer = Fixtures.startServer();
		// The server records restored plans under this device id, which the restore test checks as
		// device-1.
		Fixtures.giveDeviceId();
		mBilling = Fixtures.bindBilling();
	}

	@After
	public void tearDown() {
		mServer.stop();
		BaseActivity.sPurchases = null;
	}

	private ShopActivity openShop() {
		final ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
		// Rows appear only after the prices arrive asynchronously.
		Fixtures.await(() -> shop.mListView.getChildCount() == 3);
		return shop;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsEveryPlanWithPriceAndColourAndAsksBillingOnPriceTap() {
		ShopActivity shop = openShop();
		String[] colors = shop.getResources().getStringArray(R.array.purchases_colors);
		String[] names = {"Ad-free", "Multi-account", "History"};
		for (int i = 0; i < 3; i++) {
			View row = shop.mListView.getChildAt(i);
			assertEquals(names[i], text(row, R.id.title));
			// Prices follow position: row 0 is $1.99 and row 2 is $3.99.
			assertEquals("$" + (i + 1) + ".99", text(row, R.id.price));
			// Each title takes its colour from purchases_colors at the same index.
			assertEquals(Color.parseColor(colors[i]), ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
			assertEquals(View.VISIBLE, row.findViewById(R.id.price).getVisibility());
			assertEquals(View.GONE, row.findViewById(R.id.purchased).getVisibility());
		}
		shop.mListView.getChildAt(2).findViewById(R.id.price).performClick();
		// Tapping History's price asks billing for a purchase intent; the reply here produces this
		// error toast with its response code, so no purchase starts.
		assertEquals("Error making purchase intent (3)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void extrasWithoutRequiredPlansStillListThePlans() {
		final ShopActivity shop = Robolectric.buildActivity(ShopActivity.class,
				new Intent().putExtra("accountId", Fixtures.ME)).setup().get();
		Fixtures.await(() -> shop.mListView.getChildCount() == 3);
	}

	@Test
	public void restoreSendsOwnedPlanToServerRecordsItAndMarksTheRow() {
		final ShopActivity shop = openShop();
		// A real MenuBuilder lets the test look up and select menu items directly.
		MenuBuilder menu = new MenuBuilder(shop);
		shop.onCreateOptionsMenu(menu);
		// purchases_reset is off, so clearing purchases is not offered
		assertFalse(menu.findItem(R.id.menu_clear).isVisible());

		shop.onOptionsItemSelected(menu.findItem(R.id.menu_restore));
		// Nothing is owned yet, so restore reports no purchases.
		Fixtures.await(() -> "No purchases found".equals(ShadowToast.getTextOfLatestToast()));

		mBilling.addOwnedItem("com.jalvelin", "com.jalvelin.history");
		shop.onOptionsItemSelected(menu.findItem(R.id.menu_restore));
		Fixtures.await(() -> "Purchases restored".equals(ShadowToast.getTextOfLatestToast()));
		// Only the owned plan is sent to the server.
		assertTrue(mServer.hasPlan("device-1", "History"));
		assertFalse(mServer.hasPlan("device-1", "Ad-free"));
		assertTrue(shop.getSharedPreferences(Consts.PURCHASES_PREFS, Context.MODE_PRIVATE).getBoolean("History", false));
		// Row 2 is History: its price is hidden and it is marked as purchased, while row 0 keeps
		// its price.
		View history = shop.mListView.getChildAt(2);
		assertEquals(View.GONE, history.findViewById(R.id.price).getVisibility());
		assertEquals(View.VISIBLE, history.findViewById(R.id.purchased).getVisibility());
		assertEquals(View.VISIBLE, shop.mListView.getChildAt(0).findViewById(R.id.price).getVisibility());

		// A purchase the server doesn't accept is not granted here
		mServer.stop();
		mBilling.addOwnedItem("com.jalvelin", "com.jalvelin.adfree");
		// Counting toasts first keeps the wait from matching the earlier "Purchases restored".
		final int toasts = ShadowToast.shownToastCount();
		shop.onOptionsItemSelected(menu.findItem(R.id.menu_restore));
		// the task's own closing toast comes after the failures' toasts
		Fixtures.await(() -> ShadowToast.shownToastCount() > toasts
				&& "Purchases restored".equals(ShadowToast.getTextOfLatestToast()));
		// The failure shows its own toast during the run.
		assertTrue(ShadowToast.showedToast("Please try \"Restore Purchases\" again."));
		assertFalse(shop.getSharedPreferences(Consts.PURCHASES_PREFS, Context.MODE_PRIVATE).getBoolean("Ad-free", false));
		assertEquals(View.VISIBLE, shop.mListView.getChildAt(0).findViewById(R.id.price).getVisibility());

		// Clearing purchases (offered with purchases_reset on) forgets the stored plans
		shop.onOptionsItemSelected(menu.findItem(R.id.menu_clear));
		assertFalse(shop.getSharedPreferences(Consts.PURCHASES_PREFS, Context.MODE_PRIVATE).getBoolean("History", false));
		// Clearing empties both the stored preferences and the static set.
		assertFalse(BaseActivity.sPurchases.contains("History"));
	}
}
