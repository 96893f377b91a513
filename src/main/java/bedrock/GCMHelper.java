package main.java.bedrock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

/**
 * The GCMHelper class is a helper class for GCM registration. It allows
 * you to register with GCM services, retry syncing of the registration,
 * and unregister. All handling of message types is to be done in the
 * caller of setGCMListener.
 *
 */
public class GCMHelper {
	
	protected static final String TAG = "GCMHelper";
	
	/**
	 * GCMIntentService keeps its own copy of the listener. Set it only through setGCMListener so
	 * the two stay the same.
	 */
	protected static GCMListener sGCMListener;
	protected static GCMBroadcastReceiver sRetryReceiver = null;
	/**
	 * Static, so it lasts for the process. gcm_clear_registration therefore wipes the registration
	 * at most once per process start.
	 */
	protected static boolean sPrefsReset = false; 
	
	public static void setGCMListener(GCMListener gcmListener) {
		sGCMListener = gcmListener;
		GCMIntentService.sGCMListener = gcmListener;
	}
	
	/**
	 * Set whether registration ID is synced with the server or not
	 * 
	 * @param synced - Whether or not the current registration ID is synced
	 * @param autoRetry - Whether or not to auto-retry failed syncs
	 */
	public static void setSynced(final Context context, boolean synced, boolean autoRetry) {
		SharedPreferences prefs = context.getSharedPreferences(
				Consts.GCM_SHARED_PREFS, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(Consts.GCM_PREFS_SYNCED, synced);
		editor.commit();
		// A retry is scheduled only when the ID is unsynced and the caller asked for auto-retry.
		if (!synced && autoRetry) {
			GCMIntentService.autoRetrySync(context);
		}
	}
	
	/**
	 * Set whether registration ID is synced with the server or not
	 * 
	 * @param synced - Whether or not the current registration ID is synced
	 */
	public static void setSynced(Context context, boolean synced) {
		setSynced(context, synced, true);
	}
	
	/**
	 * Reset the registration ID in SharedPreferences
	 */
	public static void resetPrefs(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				Consts.GCM_SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// After this, reading the ID with a null default gives null, so the next ensureRegistered
		// registers again.
		editor.putString(Consts.GCM_PREFS_ID, null);
		editor.putBoolean(Consts.GCM_PREFS_SYNCED, false);
		editor.commit();
	}
	
	/**
	 * Get the GCM registration ID, register if necessary, and sync the
	 * registration ID if it hasn't been synced yet
	 * 
	 * @param context - Used for obtaining the saved registration ID if available
	 */
	public static void ensureRegistered(Context context) {
		// A GCMListener is required to handle the registration results
		if (GCMIntentService.sGCMListener == null) {
			// This checks GCMIntentService's copy, while the branch below calls this class's copy.
			// Both are set together by setGCMListener.
			throw new AssertionError("A GCMListener must be set before calling ensureRegistered");
		}
		// Start the receiver that handles retry intents
		startRetryReceiver(context);
		// Reset last backoff time so that auto-retry backoff method starts at the
		// bottom of the scale as it should for first invocation
		GCMIntentService.resetBackoffTime(context);
		// If configured, reset prefs completely to re-register this device
		if (context.getResources().getBoolean(R.bool.gcm_clear_registration)) {
			// Reset at most once per app startup
			if (!sPrefsReset) {
				// The flag is set after the reset, so later calls in the same process keep
				// whatever registration has been obtained since.
				resetPrefs(context);
				sPrefsReset = true;
			}
		}
		SharedPreferences prefs = context.getSharedPreferences(
				Consts.GCM_SHARED_PREFS, Context.MODE_PRIVATE);
		// Check if already registered with an ID
		// onRegistration() receives the actual registration ID
		String registrationId = prefs.getString(Consts.GCM_PREFS_ID, null);
		// The new ID does not come back here. It arrives later through the listener's
		// onRegistration.
		if (registrationId == null) {
			// Not registered yet, so we must register
			registerInService(context);
		} else {
			// If the registration hasn't been synchronized to our server yet,
			// sync with the back-end now
			boolean isSynced = prefs.getBoolean(Consts.GCM_PREFS_SYNCED, false);
			if (!isSynced) {
				// An existing but unsynced ID is handed to the listener again so it can resend it
				// to the server.
				sGCMListener.onRegistration(context, registrationId);
			}
		}
	}
	
	/**
	 * Stop registration until ensureRegistered is next called
	 */
	public static void stopRegistration(Context context) {
		destroyRetryReceiver(context);
	}
	
	/**
	 * Initiate registration with GCM through the GCM service on the user's device
	 * 
	 * @param context - Used for creating the pending intent and reading the sender ID
	 */
	protected static void registerInService(Context context) {
		// The legacy C2DM registration action, sent to the Google services framework package. The
		// "app" PendingIntent identifies this app to that service.
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gsf");
		// Set the pending intent into the registration intent
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		// Set sender to be the configured sender ID
		registrationIntent.putExtra("sender", context.getResources().getString(R.string.gcm_sender_id));
		// Start the registration service
		context.startService(registrationIntent);
	}
	
	/**
	 * Initiate unregistration with GCM through the GCM service on the user's device
	 * 
	 * @param context - Used for creating the pending intent and reading the sender ID
	 */
	public static void unregisterInService(Context context) {
		Intent unregistrationIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregistrationIntent.setPackage("com.google.android.gsf");
		// Set the pending intent into the unregistration intent
		unregistrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		// Set sender to be the configured sender ID
		unregistrationIntent.putExtra("sender", context.getResources().getString(R.string.gcm_sender_id));
		// Start the registration service
		context.startService(unregistrationIntent);
	}
	
	/**
	 * Start the receiver that handles retry intents
	 * 
	 * @param context - Used for obtaining the application's package name
	 */
	public static void startRetryReceiver(Context context) {
		// Only one retry receiver is registered per process, however often ensureRegistered runs.
		if (sRetryReceiver == null) {
			// Create a new GCMBroadcast Receiver to handle retries
			sRetryReceiver = new GCMBroadcastReceiver();
			String retryIntent = context.getResources().getString(R.string.gcm_retry_intent);
			IntentFilter intFilt = new IntentFilter(retryIntent);
			// Filter will only register retry with the app's package name
			intFilt.addCategory(context.getPackageName());
			// Register the receiver to receive retry intents
			context.registerReceiver(sRetryReceiver, intFilt);
		}
	}
	
	/**
	 * Destroy the retry receiver - registration will no longer be synced
	 * automatically
	 * 
	 * @param context - Unregister this receiver with your Context
	 */
	public static void destroyRetryReceiver(Context context) {
		// The null check makes repeated calls harmless after the first.
		if (sRetryReceiver != null) {
			context.unregisterReceiver(sRetryReceiver);
			sRetryReceiver = null;
		}
	}
	
	public interface GCMListener {
		
		public void onUnregister(final Context context);
		
		public void onRegistration(final Context context, final String registrationId);
		
		/**
		 * onMessage() is called when a GCM message is received
		 * 
		 * @param context - Used in displaying the notification and obtaining the
		 * launch intent for the launch activity if necessary
		 * @param intent - The intent carrying the message data
		 */
		public void onMessage(Context context, Intent intent);
		
	}

}
