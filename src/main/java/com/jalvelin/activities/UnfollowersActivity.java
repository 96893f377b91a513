/*
 * Shows an account's unfollower history together with a switch for its notifications setting.
 * Flipping the switch sets the account's flag in memory at once, sends it to the server, and saves
 * the account to the database only when that request succeeds. History is loaded through the
 * inherited history callback, one page per request.
 */
package com.jalvelin.activities;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.jalvelin.Client;
import com.jalvelin.DatabaseManager;
import com.jalvelin.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UnfollowersActivity extends HistoryActivity {

	Callback updateNotificationsCallback = new Callback<Object>() {
		@Override
		public void success(Object result, Response response) {
			setLoading(false);
			DatabaseManager.getInstance().saveAccount(mAccount);
		}

		@Override
		public void failure(RetrofitError error) {
			setLoading(false);
			onClientError(error);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		bindViews();
	}

	@Override
	public void bindViews() {
		Switch notificationsToggle = (Switch) findViewById(R.id.notifications_toggle);
		// The checked state is set before the listener is attached, so showing the stored value
		// does not send an update.
		notificationsToggle.setChecked(mAccount.notifications);
		notificationsToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						onNotificationsClicked(buttonView, isChecked);
					}
				});
	}

	public void onNotificationsClicked(CompoundButton buttonView,
			boolean isChecked) {
		// The flag is changed before the request returns, and updateNotificationsCallback saves it
		// only on success.
		setLoading(true);
		mAccount.notifications = isChecked;
		Client.getApi().updateNotifications(mAccount.id, isChecked,
				updateNotificationsCallback);
	}

	@Override
	public String getRelationship() {
		return "unfollowers";
	}

	@Override
	public void loadItems() {
		// skip while a request is already in flight
		if (mLoading) {
			return;
		}
		setLoading(true);
		// History is paged by the adapter's cursor, RPP entries per request.
		Client.getApi().history(mAccount.id, mAdapter.getCursor(), RPP,
				historyCallback);
	}
}
