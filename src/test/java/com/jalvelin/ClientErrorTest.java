/*
 * Checks how a failed account refresh is reported. With the server running, opening an unknown
 * account shows the server's error text in a dialog. Offline, only a toast appears, and an HTTP
 * error whose body can't be read falls back to the generic message.
 */
package com.jalvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvelin.activities.AccountActivity;
import com.jalvelin.models.Account;
import com.jalvelin.server.ApiServer;

import java.util.Collections;

import main.java.bedrock.Consts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

/** BaseActivity.onClientError, reached through the account screen's refresh. */
@RunWith(RobolectricTestRunner.class)
public class ClientErrorTest {

	/**
	 * No user in the fixture graph has this id, so the server answers the account request with an
	 * error.
	 */
	private static final long UNKNOWN = 99;

	private ApiServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = Fixtures.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void showsTheServersMessage() {
		openUnknownAccount();
		Fixtures.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Account not found", dialogMessage());
	}

	@Test
	public void offlineOnlyToastsAndAnUnreadableBodyKeepsTheGenericText() {
		// Stopping the server first means no reply can arrive and raise a dialog.
		mServer.stop();
		ConnectivityManager cm = (ConnectivityManager) Fixtures.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		AccountActivity activity = openUnknownAccount();
		Fixtures.await(() -> ShadowToast.showedToast("No network connection"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(cm).setActiveNetworkInfo(online);
		String url = mServer.baseUrl() + "/accounts/" + UNKNOWN;
		Response response = new Response(url, 502, "Bad Gateway", Collections.emptyList(),
				new TypedString("<html><body>Bad Gateway</body></html>"));
		// The failure is fed straight into the screen's callback, as a 502 whose HTML body carries
		// no error message.
		activity.getAccountCallback().failure(RetrofitError.httpError(url, response, null, null));
		assertEquals("Please try again.", dialogMessage());
	}

	/** The active account is one the server doesn't know, so the screen's refresh fails. */
	private static AccountActivity openUnknownAccount() {
		Account account = new Account();
		account.id = UNKNOWN;
		account.screen_name = "gone";
		// Saving the account and marking it active lets the screen load it from the database and
		// then refresh it from the server.
		DatabaseManager.getInstance().saveAccount(account);
		Fixtures.app().getSharedPreferences(Consts.DEFAULT_PREFS, Context.MODE_PRIVATE).edit()
				.putLong(Consts.PREFS_ACTIVE_ACCOUNT, UNKNOWN).commit();
		// setup runs the activity through create, start and resume.
		return Robolectric.buildActivity(AccountActivity.class).setup().get();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
