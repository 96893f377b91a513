package main.java.bedrock;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;

import main.java.bedrock.activities.BaseActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The BaseApplication class is responsible for initialization of the
 * ImageLoader class, DateParser class, and BugSenseHandler singleton,
 * DB and client instances, as well as handling GCM registration and
 * incoming GCM messages.
 *
 */
public abstract class BaseApplication extends Application implements GCMHelper.GCMListener {
	
	private final String TAG = "BaseApplication";
	
	public BaseApplication() {
		
	}
	
	/**
	 * initClient() - Initialise the static instance of client - this could be
	 * your custom client class
	 * 
	 * @param deviceId - a unique ID specific to this device for use by the client
	 * @param authToken (optional) - an authentication token to authenticate with
	 * the API
	 */
	public abstract void initClient(String deviceId, String authToken);
	
	/**
	 * Initialise the static instance of your custom database instance in
	 * this method
	 */
	public abstract void initDatabase();

	@Override
	public void onCreate() {
		// The framework's own setup must run before any of the initialisation below.
		super.onCreate();
		// Create global configuration and initialize ImageLoader with this configuration
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.placeholder_avatar)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.defaultDisplayImageOptions(defaultOptions)
			.build();
		// The loader is configured once, here, so any image display elsewhere in the app picks up
		// these defaults, including the placeholder avatar.
		ImageLoader.getInstance().init(config);
		// Initialise Responsive singleton
		Responsive.init(this);
		// Initialise DateParser to avoid delays in displaying dates
		DateParser.init();
		// Start BugSense session (if specified in bugsense_api_key resource)
		String bugsenseKey = getResources().getString(R.string.bugsense_api_key);
		// An empty bugsense_api_key resource turns crash reporting off entirely.
		if (bugsenseKey.length() > 0) {
			BugSenseHandler.initAndStartSession(this, bugsenseKey);
		}
		// If configured, back up the existing database to a backup folder
		// named after the package
		if (getResources().getBoolean(R.bool.database_do_backup)) {
			try {
				String backupFrom = "/data/" + getPackageName() + "/databases/" + getResources().getString(R.string.database_name);
				String backupTo = "/" + getPackageName() + "_backup/" + getPackageName() + ".db";
				String backupPath = DatabaseBackup.backupDb(backupFrom, backupTo);
				Log.d(TAG, "Backed up database " + backupFrom + " to " + backupPath);
			} catch (IOException e) {
				// A failed backup is only logged, and startup carries on without it.
				e.printStackTrace();
			}
		}
		// If autoreset set in config, clear user prefs on app restart
		if (getResources().getBoolean(R.bool.prefs_clear_default)) {
			// This runs before getAuthToken() below. With prefs_clear_default set, the stored
			// token is wiped, so the client always starts with a null token.
			SharedPreferences preferences = getSharedPreferences(
					Consts.DEFAULT_PREFS, MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
		}
		// The database is initialised before the client, and both are initialised before GCM,
		// whose callbacks may use either.
		initDatabase();
		initClient(getAndroidId(), getAuthToken());
		// GCM initialization
		GCMHelper.setGCMListener(this);
		// setGCMListener must come first, because ensureRegistered throws AssertionError when no
		// listener is set.
		GCMHelper.ensureRegistered(this);
	}
	
	/**
	 * Get a device-specific ID for use by the client
	 * 
	 * @return Returns the android_id value for this device
	 */
	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Get the user's authentication token
	 * 
	 * @return Returns user specific authentication token if stored, else null
	 */
	public String getAuthToken() {
		SharedPreferences preferences = getSharedPreferences(
				Consts.DEFAULT_PREFS, MODE_PRIVATE);
		return preferences.getString(Consts.PREFS_AUTH_TOKEN, null);
	}
	
	/**
	 * Modify the client with a new authentication token, and store that token
	 * in SharedPreferences as well
	 * 
	 * @param authToken
	 */
	public void editClient(String authToken) {
		// A null token is not written, so any previously stored token stays in prefs, yet the
		// client is still rebuilt with null.
		if (authToken != null) {
			SharedPreferences preferences = getSharedPreferences(
					Consts.DEFAULT_PREFS, MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(Consts.PREFS_AUTH_TOKEN, authToken);
			editor.commit();
		}
		initClient(getAndroidId(), authToken);
	}

	@Override
	public abstract void onUnregister(final Context context);

	@Override
	public abstract void onRegistration(final Context context, final String registrationId);
	
	@Override
	public void onMessage(final Context context, final Intent intent) {
		Log.d(TAG, "Message received: " + intent.getExtras().toString());
		String test = intent.getStringExtra("test");
		// Test messages stop here. They skip the version checks, SKU expiry and notification.
		if (test != null && test.equals("true")) {
			Log.d(TAG, "Test message received");
		} else {
			// Abort here if this message specifies a minimum version code
			// which is greater than the current device's version code.
			// Also abort if this message specifies a maximum version code
			// which is less than the current device's version code
			int versionCode = 0;
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				versionCode = pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e1) {
				Log.e(TAG, "Unable to obtain version code", e1);
				// Without a known version code the bounds can't be checked, so the message is
				// dropped.
				return;
			}
			String allowedVersionCode = intent.getStringExtra("version_gte");
			// Both bounds are inclusive. For example, version_gte "5" drops the message on version
			// code 4 and keeps it on 5.
			if (allowedVersionCode != null && versionCode < Integer.parseInt(allowedVersionCode)) {
				// Abort, this push doesn't apply because this version code is
				// less than the specified minimum version code (formatted as
				// version_gte which means "greater than or equal")
				Log.d(TAG, "Aborting message because version too low");
				return;
			}
			String maxAllowedVersionCode = intent.getStringExtra("version_lte");
			if (maxAllowedVersionCode != null && versionCode > Integer.parseInt(maxAllowedVersionCode)) {
				// Abort, this push doesn't apply because this version code is
				// greater than the specified maximum version code (formatted as
				// version_lte which means "less than or equal")
				Log.d(TAG, "Aborting message because version too high");
				return;
			}
			// If expired sku specified, remove it from shared prefs for
			// prompt invalidation of that feature
			String expiredSku = intent.getStringExtra("expired");
			// Expiry is applied even when the message carries no title and so shows no
			// notification.
			if (expiredSku != null) {
				SharedPreferences preferences = getSharedPreferences(
						Consts.PURCHASES_PREFS, 0);
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove(expiredSku);
				editor.commit();
				// Reload purchases from shared prefs
				BaseActivity.refreshPurchases(this);
			}
			String packageName = context.getPackageName();
			PackageManager pm = context.getPackageManager();
			// Retrieve the launch Intent for this app from the package manager
			Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
			String className = launchIntent.getComponent().getClassName();
			if (intent.hasExtra("launch")) {
				// Launch intent overridden, use that instead of the launch intent
				className = intent.getStringExtra("launch");
			}
			Class<?> launcher;
			try {
				// A "launch" extra naming a class that doesn't exist falls back to the app's
				// launch activity.
				launcher = Class.forName(className);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				// Ignore the class in the intent, just fall back on the
				// launch activity
				try {
					launcher = Class.forName(launchIntent.getComponent().getClassName());
				} catch (ClassNotFoundException e1) {
					// If even the launch activity class can't be loaded, the message is dropped
					// with no notification.
					return;
				}
			}
			String notificationIdStr = intent.getStringExtra("notification_id");
			// The id is 0 when the message gives no notification_id.
			int notificationId = 0;
			if (notificationIdStr != null) {
				notificationId = Integer.parseInt(notificationIdStr);
			}
			// Only messages with a title produce a notification. The message text may be null.
			if (intent.hasExtra("title")) {
				// Generate a status bar notification for the user
				Notifications.generate(this, intent.getStringExtra("title"),
						intent.getStringExtra("message"), launcher, notificationId);
			}
		}
	}
	
	public Callback<Object> getRegistrationCallback() {
		return new Callback<Object>() {
			@Override
			public void success(Object success, Response response) {
				// Once marked synced, the re-check resets the backoff but does not call
				// onRegistration again for the same ID.
				GCMHelper.setSynced(getApplicationContext(), true);
				// Re-check registration on success
				GCMHelper.ensureRegistered(getApplicationContext());
			}

			@Override
			public void failure(RetrofitError error) {
				// The two-argument setSynced passes autoRetry as true, so this schedules a retry
				// through GCMIntentService.
				GCMHelper.setSynced(getApplicationContext(), false);
				// Auto-retry will be fired from this method
			}
		};
	}
	
}
