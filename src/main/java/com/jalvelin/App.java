/*
 * Connects the shared base application to this app's API client and database: it builds the client
 * with the device id and auth token, opens the database, and tells the server about push
 * registration changes.
 */
package com.jalvelin;

import android.content.Context;

import main.java.bedrock.BaseApplication;
import main.java.bedrock.GCMHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class App extends BaseApplication {

	@Override
	public void initClient(String deviceId, String authToken) {
		Client.init(this, deviceId, authToken);
	}

	@Override
	public void initDatabase() {
		DatabaseManager.init(this);
	}

	@Override
	public void onRegistration(Context context, String registrationId) {
		Client.getApi().registerDevice(registrationId, getRegistrationCallback());
	}

	@Override
	public void onUnregister(final Context context) {
		Client.getApi().unregisterDevice(new Callback<Object>() {
			@Override
			public void success(Object result, Response response) {
				// Records that the server dropped this device's registration.
				GCMHelper.setSynced(getApplicationContext(), true);
			}

			@Override
			public void failure(RetrofitError error) {
				// Auto-retry of the unregistration will be fired from this method
				GCMHelper.setSynced(getApplicationContext(), false);
			}
		});
	}

}
