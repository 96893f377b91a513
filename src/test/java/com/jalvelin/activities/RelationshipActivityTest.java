/*
 * Tests the relationship lists (slackers, buddies and fans) built on RelationshipActivity, against
 * a local server with ME signed in before each test. open builds a list for ME and returns only
 * after its first load clears mLoading. finishAnimations advances the main looper past row
 * collapses, and userAt reads a row's user id; these three helpers are package-visible and are
 * also used by DetailActivityTest and UnfollowersActivityTest. The tests cover unfollowing and
 * following from rows, paging, drag sorting with revert on failure, and posting a status.
 */
package com.jalvelin.activities;

import static com.jalvelin.Fixtures.ALICE;
import static com.jalvelin.Fixtures.BOB;
import static com.jalvelin.Fixtures.CAROL;
import static com.jalvelin.Fixtures.DAVE;
import static com.jalvelin.Fixtures.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalvelin.DatabaseManager;
import com.jalvelin.Fixtures;
import com.jalvelin.R;
import com.jalvelin.models.User;
import com.jalvelin.server.ApiServer;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelationshipActivityTest {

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

	static <T extends RelationshipActivity> T open(Class<T> type) {
		// The accountId extra selects ME's stored account.
		final T activity = Robolectric.buildActivity(type, new Intent().putExtra("accountId", ME))
				.setup().get();
		Fixtures.await(() -> !activity.mLoading);
		return activity;
	}

	/** Lets the row's 200 ms collapse run to its end. */
	static void finishAnimations() {
		// A full second covers the collapse with room to spare.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static long userAt(RelationshipActivity activity, int position) {
		return ((User) activity.mAdapter.getItem(position)).id;
	}

	private static String caption(RelationshipActivity activity) {
		return ((TextView) activity.findViewById(R.id.caption)).getText().toString();
	}

	@Test
	public void unfollowingASlackerRemovesTheRowAndSavesTheServersCounts() {
		final SlackersActivity activity = open(SlackersActivity.class);
		assertEquals("Slackers", activity.getSupportActionBar().getTitle());
		assertEquals(1, activity.mAdapter.getCount());
		assertEquals(CAROL, userAt(activity, 0));
		assertEquals("1 not following you back", caption(activity));

		View unfollow = activity.mListView.getChildAt(0).findViewById(R.id.unfollow_button);
		assertEquals(View.VISIBLE, unfollow.getVisibility());
		unfollow.performClick();
		// The stored slackers count changes only after the server answers, so the animations are
		// finished after that.
		Fixtures.await(() -> DatabaseManager.getInstance().getAccount(ME).extended.slackers_count == 0);
		finishAnimations();
		assertEquals(0, activity.mAdapter.getCount());
		assertEquals("0 not following you back", caption(activity));
		// Unfollowing CAROL leaves ME with 2 friends on the server.
		assertEquals(2, mServer.account(ME).friends_count);
		assertFalse(mServer.account(CAROL).following);
	}

	@Test
	public void twoRowsUnfollowedWithinOneCollapseAreTheTwoThatLeave() {
		// CAROL following ME back makes her a buddy, so the list has three rows.
		mServer.follow(CAROL, ME);
		final BuddiesActivity activity = open(BuddiesActivity.class);
		assertEquals(3, activity.mAdapter.getCount());
		// The third user is recorded before any click, so the test can check it is the one left.
		long third = userAt(activity, 2);
		activity.mListView.getChildAt(0).findViewById(R.id.unfollow_button).performClick();
		// The second click lands while the first row is still collapsing, yet both clicked users
		// must be the ones removed, not a shifted neighbour.
		activity.mListView.getChildAt(1).findViewById(R.id.unfollow_button).performClick();
		finishAnimations();
		assertEquals(1, activity.mAdapter.getCount());
		assertEquals(third, userAt(activity, 0));
	}

	@Test
	public void fansComePageByPageAndTheFollowButtonFollows() {
		// Ids 100 through 200 add 101 fans.
		for (long id = 100; id < 201; id++) {
			mServer.addUser(id, "fan" + id, "Fan " + id);
			mServer.follow(id, ME);
		}
		// Signing in again refreshes the stored account so its counts include the new fans.
		Fixtures.signIn(mServer, ME);
		final FansActivity activity = open(FansActivity.class);
		// 103 is the 101 new fans plus two existing ones, DAVE among them.
		assertEquals("103 you're not following back", caption(activity));
		// a page of RPP rows and the loading row
		assertEquals(101, activity.mAdapter.getCount());
		assertEquals(DAVE, userAt(activity, 0));

		View follow = activity.mListView.getChildAt(0).findViewById(R.id.follow_button);
		assertEquals(View.VISIBLE, follow.getVisibility());
		follow.performClick();
		// Following DAVE drops the fan count from 103 to 102.
		Fixtures.await(() -> DatabaseManager.getInstance().getAccount(ME).extended.fans_count == 102);
		finishAnimations();
		assertEquals("102 you're not following back", caption(activity));
		assertEquals(4, mServer.account(ME).friends_count);

		// scrolling to the end loads the next page from the next offset
		activity.mListView.setSelection(99);
		Fixtures.await(() -> activity.mAdapter.mItems.isDone());
		Set<Long> ids = new HashSet<Long>();
		for (int i = 0; i < activity.mAdapter.getCount(); i++) {
			ids.add(userAt(activity, i));
		}
		// 102 distinct ids with no DAVE show that the second page started at the right offset,
		// with no fan repeated or skipped.
		assertEquals(102, ids.size());
		assertFalse(ids.contains(DAVE));
	}

	@Test
	public void aDragInSortModeMovesTheUserOnTheServerAndAFailedMoveIsReverted() {
		final BuddiesActivity activity = open(BuddiesActivity.class);
		assertEquals(ALICE, userAt(activity, 0));
		// Sort mode shows the drag handle and hides the unfollow button on every row.
		activity.onOptionsItemSelected(activity.mOptionsMenu.findItem(R.id.menu_sort));
		assertTrue(activity.mSortMode);
		View row = activity.mAdapter.getView(0, null, activity.mListView);
		assertEquals(View.VISIBLE, row.findViewById(R.id.drag_handle).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.unfollow_button).getVisibility());

		// The move is applied to the list at once and then sent to the server.
		activity.mListView.moveItem(0, 1);
		assertEquals(BOB, userAt(activity, 0));
		Fixtures.await(() -> !activity.mLoading);
		// A freshly loaded list also shows BOB first, so the server kept the move.
		assertEquals(BOB, userAt(open(BuddiesActivity.class), 0));

		mServer.stop();
		// With the server stopped, this move shows at once and is then reverted when it fails,
		// restoring BOB first and ALICE second.
		activity.mListView.moveItem(0, 1);
		assertEquals(ALICE, userAt(activity, 0));
		Fixtures.await(() -> !activity.mLoading);
		assertEquals(BOB, userAt(activity, 0));
		assertEquals(ALICE, userAt(activity, 1));
	}

	@Test
	public void theTweetButtonPostsAStatus() {
		SlackersActivity activity = open(SlackersActivity.class);
		activity.findViewById(R.id.tweet_btn).performClick();
		// The server's status count reaching 1 shows the post arrived.
		Fixtures.await(() -> mServer.account(ME).statuses_count == 1);
	}
}
