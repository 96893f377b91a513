package com.jalvelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalvelin.activities.AccountActivity;
import com.jalvelin.activities.AccountsActivity;
import com.jalvelin.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, as the launcher would, against the API server stand-in with a
 * few users and the billing stand-in, and prints what each screen shows: the accounts list, then,
 * once "me" has signed in through the sign-in page, the account screen.
 * Not part of the test pass: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ApiServer server = Fixtures.startServer();
		Fixtures.bindBilling();
		try {
			// Without an active account, the account screen forwards to the accounts list.
			Activity launcher = Robolectric.buildActivity(AccountActivity.class).setup().get();
			AccountsActivity accounts = (AccountsActivity) open(shadowOf(launcher).getNextStartedActivity());
			print(accounts);

			accounts.onLoginClicked(accounts.findViewById(R.id.login_btn));
			// Runs the posted work so the sign-in dialog fragment is attached before its WebView
			// is looked up.
			ShadowLooper.idleMainLooper();
			WebView webView = (WebView) accounts.getSupportFragmentManager().findFragmentByTag("dialog")
					.getView().findViewById(R.id.web_oauth);
			// Robolectric's WebView loads nothing, so the redirect the page answers is handed to
			// its client directly.
			shadowOf(webView).getWebViewClient().onPageStarted(webView, Fixtures.signInRedirect("me"), null);
			final Activity account = open(shadowOf(accounts).getNextStartedActivity());
			Fixtures.await(() -> account.findViewById(R.id.slackers_menu) != null);
			print(account);
		} finally {
			server.stop();
		}
	}

	static Activity open(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			// The intent is passed along so the new activity sees its extras.
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			ShadowLooper.idleMainLooper();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static void print(Activity activity) {
		CharSequence title = ((SherlockFragmentActivity) activity).getSupportActionBar().getTitle();
		System.out.println("== " + activity.getClass().getSimpleName() + " | title: " + title);
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// isShown is false if the view or any ancestor is hidden, so hidden subtrees are skipped
		// whole.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are skipped so only visible content is printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
