/*
 * Exercises the account screen against the test server's social graph with ME signed in: the
 * counts it shows, refresh, row taps, the new-items badge, sign-out, and the Unfollowers row that
 * needs the History plan. setUp and tearDown clear the static BaseActivity.sPurchases so no plan
 * carries from one test to the next. Each test opens a fresh screen through Robolectric.
 */
package com.jalvelin.activities;

import static com.jalvelin.Fixtures.CAROL;
import static com.jalvelin.Fixtures.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalvelin.DatabaseManager;
import com.jalvelin.Fixtures;
import com.jalvelin.R;
import com.jalvelin.bindings.AccountItemRelationships;
import com.jalvelin.models.Account;
import com.jalvelin.server.ApiServer;

import main.java.bedrock.Consts;
import main.java.bedrock.activities.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

	private ApiServer mServer;

	@Before
	public void setUp() throws Exception {
		BaseActivity.sPurchases = null;
		mServer = Fixtures.startServer();
		Fixtures.signIn(mServer, ME);
	}

	@After
	public void tearDown() {
		mServer.stop();
		BaseActivity.sPurchases = null;
	}

	@Test
	public void showsTheServersCountsAndPercents() {
		final AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// The rows appear only after the screen has loaded, so the test waits for one before
		// reading.
		Fixtures.await(() -> activity.findViewById(R.id.slackers_menu) != null);
		View slackers = activity.findViewById(R.id.slackers_menu);
		// In the fixture graph ME follows alice, bob and carol, and only carol doesn't follow
		// back. That gives 1 slacker of 3 friends, or 33 percent, and dave and erin make 2 fans.
		assertEquals("1", ((TextView) slackers.findViewById(R.id.total)).getText().toString());
		assertEquals("33", ((TextView) slackers.findViewById(R.id.percent_number)).getText().toString());
		View fans = activity.findViewById(R.id.fans_menu);
		assertEquals("2", ((TextView) fans.findViewById(R.id.total)).getText().toString());
		assertEquals("@me", ((TextView) activity.findViewById(R.id.screen_name)).getText().toString());
	}

	@Test
	public void refreshReloadsTheCountsFromTheServerAndSavesThem() {
		final AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// Carol now follows back, so after the refresh slackers drop from 1 to 0 and buddies rise
		// from 2 to 3.
		mServer.follow(CAROL, ME);
		select(activity, "Refresh");
		Fixtures.await(() -> "0".equals(total(activity, R.id.slackers_menu)));
		assertEquals("3", total(activity, R.id.buddies_menu));
		// The refreshed counts are also saved: the stored Extended row holds 3 buddies.
		assertEquals(3, DatabaseManager.getInstance().getAccount(ME).extended.buddies_count);
	}

	@Test
	public void rowsTappedWhileRefreshingOpenTheLastOneAfterwardsAndLeaveNoDialog() {
		final AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// The first load has to finish, so the refresh below starts from an idle screen.
		Fixtures.await(() -> !activity.mLoading);
		select(activity, "Refresh");
		activity.onAccountMenuClicked(activity.findViewById(R.id.slackers_menu));
		activity.onAccountMenuClicked(activity.findViewById(R.id.buddies_menu));
		// Taps during a refresh start nothing at once. After it ends, only the last tapped row,
		// buddies, opens, and every dialog has closed.
		assertNull(shadowOf(activity).getNextStartedActivity());
		Fixtures.await(() -> !activity.mLoading);
		assertEquals(BuddiesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void aRowReboundWithNewUsersShowsTheBadgeAgain() {
		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		View row = LayoutInflater.from(activity).inflate(AccountItemRelationships.getResourceId(), null);
		Account account = DatabaseManager.getInstance().getAccount(ME);
		// Binding with 0 first and then 150 checks that a row which hid the badge shows it again
		// when rebound; a count of 150 reads "99+".
		account.extended.slackers_new_index = 0;
		AccountItemRelationships.bind(row, account);
		account.extended.slackers_new_index = 150;
		AccountItemRelationships.bind(row, account);
		TextView badge = (TextView) row.findViewById(R.id.slackers_menu).findViewById(R.id.new_items);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("99+", badge.getText().toString());
	}

	@Test
	public void signOutDeletesTheAccountAndOpensTheAccountsList() {
		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		select(activity, "Sign out");
		// Sign-out removes the account row, then the screen opens the accounts list and finishes.
		assertNull(DatabaseManager.getInstance().getAccount(ME));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	// Tall enough that the history rows are laid out below the relationship rows.
	@Config(qualifiers = "h1000dp")
	@Test
	public void rowsOpenTheirListsAndUnfollowersNeedsTheHistoryPlan() {
		// Billing is bound so the offer dialog can show the plan's price.
		Fixtures.bindBilling();
		final AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		Fixtures.await(() -> activity.findViewById(R.id.unfollowers_menu) != null);
		// Without the History plan, the unfollowers row shows its lock.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.unfollowers_lock).getVisibility());
		int[] rows = {R.id.slackers_menu, R.id.buddies_menu, R.id.fans_menu, R.id.followings_menu};
		Class<?>[] lists = {SlackersActivity.class, BuddiesActivity.class, FansActivity.class, FollowingsActivity.class};
		for (int i = 0; i < rows.length; i++) {
			activity.onAccountMenuClicked(activity.findViewById(rows[i]));
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(lists[i].getName(), next.getComponent().getClassName());
			// Each list screen receives the account id as the accountId extra.
			assertEquals(ME, next.getLongExtra("accountId", -1));
		}

		activity.onAccountMenuClicked(activity.findViewById(R.id.unfollowers_menu));
		// The locked row starts nothing. A progress dialog shows first, so the wait skips it and
		// expects the offer with the History price.
		assertNull(shadowOf(activity).getNextStartedActivity());
		Fixtures.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("$3.99", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE)
				.getText().toString());
	}

	@Config(qualifiers = "h1000dp")
	@Test
	public void withTheHistoryPlanTheUnfollowersRowIsUnlocked() {
		// Owned as the app records a purchase: the plan name set in the "purchases" prefs.
		Fixtures.app().getSharedPreferences(Consts.PURCHASES_PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean(ApiServer.HISTORY_PLAN, true).commit();
		final AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		Fixtures.await(() -> activity.findViewById(R.id.unfollowers_menu) != null);
		// With the plan recorded in prefs, the lock is hidden and the row opens Unfollowers like
		// the other lists.
		assertEquals(View.GONE, activity.findViewById(R.id.unfollowers_lock).getVisibility());
		activity.onAccountMenuClicked(activity.findViewById(R.id.unfollowers_menu));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UnfollowersActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ME, next.getLongExtra("accountId", -1));
	}

	/**
	 * Reads the total count text from the given row.
	 */
	private static String total(AccountActivity activity, int row) {
		return ((TextView) activity.findViewById(row).findViewById(R.id.total)).getText().toString();
	}

	/** Selects the options menu item with this title, as the window does, from the activity's menu. */
	private static void select(AccountActivity activity, String title) {
		// onCreatePanelMenu fills the menu as the window would, so the titles match the real
		// options menu.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				// The activity has to report the item as handled, or the assertion fails.
				assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i)));
				return;
			}
		}
		// A title not in the menu fails the test instead of silently doing nothing.
		throw new AssertionError("no menu item " + title);
	}
}
