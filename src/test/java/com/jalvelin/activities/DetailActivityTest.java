/*
 * Tests the detail screen that a relationship list opens for a tapped row, with ME signed in to a
 * fresh local server for each test. tapRow clicks a list row, checks the request code of the
 * started-for-result intent, and builds DetailActivity from that intent. followAndReturn clicks
 * follow or unfollow, checks the detail screen finishes with RESULT_OK, and delivers that result
 * back to the list, so the list's own result handling runs as it would on return. clickTab and
 * idAt reach into the detail adapter's header and items to switch tabs and read ids.
 */
package com.jalvelin.activities;

import static com.jalvelin.Fixtures.ALICE;
import static com.jalvelin.Fixtures.BOB;
import static com.jalvelin.Fixtures.DAVE;
import static com.jalvelin.Fixtures.ERIN;
import static com.jalvelin.Fixtures.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.jalvelin.Fixtures;
import com.jalvelin.R;
import com.jalvelin.models.Status;
import com.jalvelin.models.User;
import com.jalvelin.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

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

	/** Taps the row as the user does and opens the detail screen the list asked for. */
	private static DetailActivity tapRow(Activity list, android.widget.ListView listView, int position) {
		// Here the id passed with the click equals the position.
		listView.performItemClick(listView.getChildAt(position), position, position);
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		// 1003 is the request code the list uses, and the result fed back later is matched to it.
		assertEquals(1003, started.requestCode);
		return Robolectric.buildActivity(DetailActivity.class, started.intent).setup().get();
	}

	/** Clicks the follow or unfollow button and feeds the screen's result back to the list. */
	private static void followAndReturn(Activity list, DetailActivity detail, int button) {
		detail.findViewById(button).performClick();
		ShadowActivity shadow = shadowOf(detail);
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// receiveResult finds the pending request by the intent the list started, which is the
		// detail screen's own intent.
		shadowOf(list).receiveResult(detail.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	private static void clickTab(DetailActivity detail, int countId) {
		// The tab counts sit in the header view at position 1; the click goes to each count's
		// parent, which is the clickable tab.
		View header = detail.mAdapter.getHeaderView(1, null, detail.mListView);
		((View) header.findViewById(countId).getParent()).performClick();
	}

	private static long idAt(DetailActivity detail, int position) {
		Object item = detail.mAdapter.getItem(position);
		// Items are statuses on the tweets tab and users on the follower and friend tabs, so the
		// type decides which id is read.
		return item instanceof Status ? ((Status) item).id : ((User) item).id;
	}

	@Test
	public void aRowOpensItsUserWhoseTabsLoadFromTheServerAndTheResultRemovesTheRow() {
		// ERIN following ALICE gives Alice's followers tab two users, ERIN and ME.
		mServer.follow(ERIN, ALICE);
		Status latest = mServer.addStatus(ALICE, "Second");
		final BuddiesActivity list = RelationshipActivityTest.open(BuddiesActivity.class);
		final DetailActivity detail = tapRow(list, list.mListView, 0);
		assertEquals("@alice", detail.getSupportActionBar().getTitle());
		// the row's status first, then a load-more row for the rest
		assertEquals(3, detail.mAdapter.getCount());
		assertEquals(latest.id, idAt(detail, 1));
		// Position 2 is the load-more row; clicking it fetches the rest of Alice's statuses.
		detail.mAdapter.getView(2, null, detail.mListView).performClick();
		Fixtures.await(() -> detail.mAdapter.getItems(DetailActivity.LISTTYPE_TWEETS).isDone());
		assertEquals(3, detail.mAdapter.getCount());
		// After loading, the next status is expected to be the one numbered just before the
		// latest.
		assertEquals(latest.id - 1, idAt(detail, 2));

		clickTab(detail, R.id.num_followers);
		Fixtures.await(() -> detail.mAdapter.getItems(DetailActivity.LISTTYPE_FOLLOWERS).isDone());
		assertEquals(3, detail.mAdapter.getCount());
		assertEquals(ERIN, idAt(detail, 1));
		assertEquals(ME, idAt(detail, 2));
		clickTab(detail, R.id.num_friends);
		Fixtures.await(() -> detail.mAdapter.getItems(DetailActivity.LISTTYPE_FRIENDS).isDone());
		assertEquals(2, detail.mAdapter.getCount());
		assertEquals(ME, idAt(detail, 1));

		followAndReturn(list, detail, R.id.unfollow_button);
		// The list handles the result asynchronously, so the test waits for the server's buddy
		// count to drop to 1.
		Fixtures.await(() -> mServer.account(ME).extended.buddies_count == 1);
		// The removed row collapses with an animation and leaves the adapter only once that
		// finishes.
		RelationshipActivityTest.finishAnimations();
		assertEquals(1, list.mAdapter.getCount());
		assertEquals(BOB, RelationshipActivityTest.userAt(list, 0));
	}

	@Test
	public void theResultTogglesTheHistoryRow() {
		// The History plan for this device lets the unfollowers list load.
		mServer.upgrade(Fixtures.app().getAndroidId(), "History");
		mServer.unfollow(DAVE, ME);
		final UnfollowersActivity list = UnfollowersActivityTest.open();
		DetailActivity detail = tapRow(list, list.mListView, 0);
		followAndReturn(list, detail, R.id.follow_button);
		// Following DAVE back raises ME's friend count to 4 on the server.
		Fixtures.await(() -> mServer.account(ME).friends_count == 4);
		// A fresh getView shows the row as the adapter holds it after the result.
		View row = list.mAdapter.getView(0, null, list.mListView);
		assertEquals("Followed", UnfollowersActivityTest.text(row, R.id.status_text));
	}
}
