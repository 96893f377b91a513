/*
 * Tests the unfollowers list for ME against a local server, where the list depends on the device
 * holding the History plan there. open builds the list and returns after its first load clears
 * mLoading. text reads a TextView from a row and is also used by DetailActivityTest. The tests
 * cover following an unfollower back, saving the notifications switch only when the server accepts
 * it, and dropping the History plan locally when the server no longer has it.
 */
package com.jalvelin.activities;

import static com.jalvelin.Fixtures.DAVE;
import static com.jalvelin.Fixtures.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.jalvelin.DatabaseManager;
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
public class UnfollowersActivityTest {

	private ApiServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = Fixtures.startServer();
		Fixtures.signIn(mServer, ME);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	static UnfollowersActivity open() {
		final UnfollowersActivity activity = Robolectric.buildActivity(UnfollowersActivity.class,
				new Intent().putExtra("accountId", ME)).setup().get();
		Fixtures.await(() -> !activity.mLoading);
		return activity;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void anUnfollowShowsAndTheFollowButtonFollowsBack() {
		// Without this plan the list stays empty, as the last test shows.
		mServer.upgrade(Fixtures.app().getAndroidId(), "History");
		// User 7 has no name and appears as an unfollower after following and then unfollowing ME.
		mServer.addUser(7, "gone", null);
		mServer.follow(7, ME);
		mServer.unfollow(7, ME);
		mServer.unfollow(DAVE, ME);
		final UnfollowersActivity activity = open();
		assertEquals("Unfollowers", activity.getSupportActionBar().getTitle());
		// The two rows are DAVE and user 7.
		assertEquals(2, activity.mAdapter.getCount());
		View row = activity.mListView.getChildAt(0);
		assertEquals("Dave", text(row, R.id.name));
		assertEquals("Unknown", text(activity.mListView.getChildAt(1), R.id.name));

		row.findViewById(R.id.follow_button).performClick();
		// dave no longer follows me, so following him back makes him a slacker
		Fixtures.await(() -> DatabaseManager.getInstance().getAccount(ME).extended.slackers_count == 2);
		// Following DAVE back raises ME's friend count to 4.
		assertEquals(4, mServer.account(ME).friends_count);
		// A fresh getView shows row 0 as the adapter now holds it: Followed, with the follow
		// button hidden.
		row = activity.mAdapter.getView(0, null, activity.mListView);
		assertEquals("Followed", text(row, R.id.status_text));
		assertEquals(View.GONE, row.findViewById(R.id.follow_button).getVisibility());

		// The row for user 7 opens nothing and only shows a toast.
		activity.mListView.performItemClick(activity.mListView.getChildAt(1), 1, 1);
		assertEquals("This user may have been banned from twitter", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theNotificationsSwitchIsSavedOnlyOnceTheServerAcceptsIt() {
		mServer.upgrade(Fixtures.app().getAndroidId(), "History");
		final UnfollowersActivity activity = open();
		View toggle = activity.findViewById(R.id.notifications_toggle);
		// Switching notifications on sets them on the server and in the stored account.
		toggle.performClick();
		Fixtures.await(() -> !activity.mLoading);
		assertTrue(mServer.notifications(ME));
		assertTrue(DatabaseManager.getInstance().getAccount(ME).notifications);

		mServer.stop();
		// With the server stopped, the switch fails and the stored value stays true.
		toggle.performClick();
		Fixtures.await(() -> !activity.mLoading);
		assertTrue(DatabaseManager.getInstance().getAccount(ME).notifications);
	}

	@Test
	public void aRefusalForWantOfTheHistoryPlanRevokesItLocally() throws Exception {
		// bought: the store's purchase data goes to the server, which takes it, and the app records the plan
		BillingServiceStandIn billing = Fixtures.bindBilling();
		billing.addOwnedItem("com.jalvelin", "com.jalvelin.history");
		// The purchase data is read from billing at API 3 for subscriptions and handed to a
		// slackers screen, which sends it to the server.
		String data = billing.getPurchases(3, "com.jalvelin", "subs", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0);
		RelationshipActivityTest.open(SlackersActivity.class).onPurchaseData(data, "", "History");
		assertTrue(mServer.hasPlan(Fixtures.app().getAndroidId(), "History"));
		assertTrue(BaseActivity.sPurchases.contains("History"));
		// a server that no longer holds the plan
		mServer.stop();
		// The new server starts without the plan, so ME is signed in again.
		mServer = Fixtures.startServer();
		Fixtures.signIn(mServer, ME);

		UnfollowersActivity activity = open();
		// The server refuses the list, so it shows no rows and the plan is removed from sPurchases
		// and from purchase preferences.
		assertEquals(0, activity.mAdapter.mItems.size());
		assertFalse(BaseActivity.sPurchases.contains("History"));
		assertFalse(activity.getSharedPreferences(Consts.PURCHASES_PREFS, Context.MODE_PRIVATE).contains("History"));
	}
}
