/*
 * Checks what starting the app does before any screen opens, and where the launcher screen goes
 * when no account is saved.
 */
package com.jalvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.jalvelin.activities.AccountActivity;
import com.jalvelin.activities.AccountsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void applicationStartOpensDatabaseBuildsClientAndRegistersForPushes() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof App);
		// A non-null list shows the database was opened during application start.
		assertNotNull(DatabaseManager.getInstance().getAllAccounts());
		assertNotNull(Client.getApi());
		// Push registration goes out as a started service with the REGISTER action and the
		// gcm_sender_id as sender.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(app.getString(R.string.gcm_sender_id), register.getStringExtra("sender"));
	}

	@Test
	public void launcherWithoutAccountOpensTheAccountsList() {
		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());
		// With nothing saved, the account screen hands over to the accounts list and finishes.
		assertTrue(activity.isFinishing());
	}
}
