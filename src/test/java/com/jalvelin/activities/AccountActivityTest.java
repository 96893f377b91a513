package com.jalvelin.activities;

import static com.jalvelin.Fixtures.ME;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.jalvelin.Fixtures;
import com.jalvelin.R;
import com.jalvelin.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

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

	@Test
	public void showsTheServersCountsAndPercents() {
		final AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		Fixtures.await(() -> activity.findViewById(R.id.slackers_menu) != null);
		View slackers = activity.findViewById(R.id.slackers_menu);
		assertEquals("1", ((TextView) slackers.findViewById(R.id.total)).getText().toString());
		assertEquals("33", ((TextView) slackers.findViewById(R.id.percent_number)).getText().toString());
		View fans = activity.findViewById(R.id.fans_menu);
		assertEquals("2", ((TextView) fans.findViewById(R.id.total)).getText().toString());
		assertEquals("@me", ((TextView) activity.findViewById(R.id.screen_name)).getText().toString());
	}
}
