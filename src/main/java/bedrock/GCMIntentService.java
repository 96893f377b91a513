/*
 * Receives GCM registration results, incoming messages and its own scheduled retry broadcasts, and
 * handles each on the IntentService worker thread before passing outcomes to the static
 * sGCMListener. runIntentInService acquires a shared partial wake lock and starts the service;
 * onHandleIntent releases it in a finally block, so each start is paired with one release. The
 * registration id and the retry backoff are kept in the Consts.GCM_SHARED_PREFS preferences.
 * autoRetry sets an alarm whose intent carries the per-process TOKEN, then stores a doubled
 * backoff, capped at Consts.GCM_MAX_BACKOFF, for the next attempt.
 */
package main.java.bedrock;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.security.SecureRandom;

public class GCMIntentService extends IntentService {
	
	// Random per-process token used to recognise our own retry intents.
    private static final String TOKEN = Long.toBinaryString(new SecureRandom().nextLong());
    
    // wakelock
    private static final Object LOCK = GCMIntentService.class;
    /**
     * Created lazily on the first runIntentInService call and shared by every later start.
     * PowerManager wake locks are reference-counted by default, so overlapping acquires need the
     * same number of releases.
     */
    private static PowerManager.WakeLock sWakeLock;
    
    final static String TAG = "GCMIntentService";

    /**
     * Receives registration, unregistration and message callbacks. It is static and is called here
     * without a null check, so it has to be assigned before any intent reaches the service.
     */
    public static GCMHelper.GCMListener sGCMListener;
	
    public GCMIntentService() {
    	super("GCMIntentService");
    }
    
    /**
     * LOCK guards only the lazy creation of the wake lock; acquire runs outside it. The intent's
     * target is rewritten to this class, so a received broadcast can be handed on unchanged. The
     * lock is released in onHandleIntent's finally block.
     */
    static void runIntentInService(Context context, Intent intent) {
        synchronized(LOCK) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
            }
        }
        sWakeLock.acquire();
        intent.setClassName(context, GCMIntentService.class.getName());
        context.startService(intent);
    }
	
    /**
     * Attempts to register the application in the GCM servers.
     * <p>
     * The device will receive the result asynchronously through a
     * {@code com.google.android.c2dm.intent.REGISTRATION} intent.
     */
    protected void startRegister() {
        final Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        // The PendingIntent around an empty intent is passed as the "app" extra, which identifies
        // this application to the registration service.
        intent.putExtra("app", PendingIntent.getBroadcast(
                getApplication(), 0, new Intent(), 0));
        // The sender id comes from the gcm_sender_id string resource.
        intent.putExtra("sender", getResources().getString(R.string.gcm_sender_id));
        getApplication().startService(intent);
    }

    /**
     * Unregister the application.
     */
    protected void startUnregister() {
        final Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(getApplication(), 0, new Intent(), 0));
        getApplication().startService(intent);
    }
	
    @Override
	public final void onHandleIntent(Intent intent) {
    	// The finally block runs even when a handler throws, so the wake lock taken in
    	// runIntentInService is always released.
    	try {
	        final String action = intent.getAction();
	        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
	            handleRegistration(intent);
	        } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
	            handleMessage(intent);
	        } else if (action.equals(getResources().getString(R.string.gcm_retry_intent))) {
	            final String token = intent.getStringExtra("token");
	            Log.d(TAG, "Retry intent received");
	            Log.d(TAG, "SYNC: " + intent.getBooleanExtra("sync", false));
	            // Retry alarms set by an earlier process carry a different token, so they fail
	            // this check and are only logged.
	            if (TOKEN.equals(token)) {
	                final String registrationId = getRegistrationId();
	                final boolean sync = intent.getBooleanExtra("sync", false);
	                // Stored id and sync set: the id is reported again. Stored id and no sync:
	                // unregister. No id and sync: report the unregistered state. No id and no
	                // sync: register. A plain autoRetry after SERVICE_NOT_AVAILABLE carries no
	                // sync extra, so with no stored id it registers again.
	                if (registrationId != null) {
	                    if (sync) {
	                        sGCMListener.onRegistration(this, registrationId);
	                    } else {
	                        startUnregister();
	                    }
	                } else {
		                if(sync) {
		                	sGCMListener.onUnregister(this);
	                    } else {
		                    startRegister();
	                    }
	                }
	            } else {
	                Log.d(TAG, "Token not equal");
	            }
	        }
        } finally {
            synchronized(LOCK) {
                sWakeLock.release();
            }
        }
    }
	
   /**
     * Handles the result of a registration or unregistration request.
     */
    private void handleRegistration(final Intent intent) {
        // The three extras are checked independently, so an intent carrying more than one of them
        // runs more than one branch, in this order.
        final String registrationId = intent.getStringExtra("registration_id");
        final String error = intent.getStringExtra("error");
        final String unregistered = intent.getStringExtra("unregistered");
    
        if (registrationId != null) {
            Log.d(TAG, "Registration id="+registrationId);
            // Save it on a persistent store
            
            setRegistrationId(registrationId);
            // The listener is called only after the new id is committed and GCMHelper.setSynced
            // has been called with false.
            GCMHelper.setSynced(this, false, false);
        	sGCMListener.onRegistration(getApplication(), registrationId);
        }
        
        if (unregistered != null) {
        	Log.d(TAG, "Unregistered successfully");
            // Writing null removes the stored id, so getRegistrationId returns null afterwards.
            setRegistrationId(null);
            GCMHelper.setSynced(this, false, false);
            sGCMListener.onUnregister(getApplication());
        }
        
        if (error != null) {
            // we are not registered, can try again
            if ("SERVICE_NOT_AVAILABLE".equals(error) && getResources().getBoolean(R.bool.gcm_auto_retry)) {
            	Log.d(TAG, "Service not available");
                GCMIntentService.autoRetry(getApplication());
            } else {
            	Log.w(TAG, "Received error: " + error);
            }
        }
    }

    private void handleMessage(Intent intent) {
    	Log.d(TAG, "Message received");
    	// The raw intent is forwarded while the wake lock is still held; the lock is released once
    	// the listener returns.
    	sGCMListener.onMessage(getApplication(), intent);
    }

    /**
     * Gets the current registration id for application on GCM service.
     *
     * @return registration id, or null if the registration is not
     *         complete.
     */
    protected String getRegistrationId() {
        final SharedPreferences prefs = getSharedPreferences(Consts.GCM_SHARED_PREFS, MODE_PRIVATE);
        // Returns null if no id was ever stored or if it was cleared by setRegistrationId(null).
        return prefs.getString(Consts.GCM_PREFS_ID, null);
    }
    
    /**
     * Store the registration id in the application's
     * {@link SharedPreferences}.
     *
     * @param regId registration id
     */
    protected void setRegistrationId(String regId) {
        final SharedPreferences prefs = getSharedPreferences(Consts.GCM_SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Consts.GCM_PREFS_ID, regId);
        // commit writes synchronously, so the next getRegistrationId in this process sees the
        // value.
        editor.commit();
    }
    
    /**
     * Schedule a sync retry after the current backoff time.
     * 
     * @param context
     */
    public static void autoRetrySync(Context context) {
    	// The retry carries sync=true, so when it fires onHandleIntent reports the current state
    	// to the listener instead of registering or unregistering.
    	autoRetry(context, true);
    }
    
    public static void autoRetry(Context context) {
    	autoRetry(context, false);
    }

    /**
     * Schedule a retry after the current backoff time and
     * double the backoff for the next attempt.
     * 
     * @param context
     */
    public static void autoRetry(final Context context, boolean sync) {
        // For example, with a stored backoff of 3000 ms the alarm fires 3000 ms from now, and 6000
        // is stored for the next call.
        final long backoffTimeMs = getBackoffTime(context);
        final long nextAttempt = SystemClock.elapsedRealtime() + backoffTimeMs;
        final Intent retryIntent = new Intent(context.getResources().getString(R.string.gcm_retry_intent));
        retryIntent.putExtra("token", TOKEN);
        // The extra is added only when it is true; when it is missing, the handler reads false.
        if(sync) {
        	retryIntent.putExtra("sync", sync);
        }
        // Request codes 1 and 0 keep sync and non-sync retries as distinct PendingIntents. A new
        // alarm of one kind therefore replaces only a pending alarm of the same kind.
        final PendingIntent retryPendingIntent = PendingIntent.getBroadcast(context, sync ? 1 : 0, retryIntent, 0);
        final AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; if the device is asleep, the alarm is
        // delivered when it next wakes.
        am.set(AlarmManager.ELAPSED_REALTIME, nextAttempt, retryPendingIntent);
        Log.d(TAG, "Next retry in " + backoffTimeMs + " milliseconds");
        setBackoffTime(context, backoffTimeMs);
    }

    /**
     * Removes the backoff time from the app's {@link SharedPreferences}.
     */
    protected static void resetBackoffTime(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(Consts.GCM_SHARED_PREFS, MODE_PRIVATE);
        // Once the key is removed, getBackoffTime returns Consts.GCM_DEFAULT_BACKOFF again.
        prefs.edit().remove(Consts.GCM_PREFS_BACKOFF).commit();
    }

    
    /**
     * Gets the backoff time in milliseconds to be used for the next retry.
     */
    protected static long getBackoffTime(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(Consts.GCM_SHARED_PREFS, MODE_PRIVATE);
        return prefs.getLong(Consts.GCM_PREFS_BACKOFF, Consts.GCM_DEFAULT_BACKOFF);
    }
    
    
    /**
     * Sets the backoff time in the app's {@link SharedPreferences}.
     */
    protected static void setBackoffTime(final Context context, long current) {
        // Stores twice the backoff just used, limited to the maximum. For example, 4000 becomes
        // 8000, and once doubling would pass GCM_MAX_BACKOFF the maximum itself is stored.
        long next = Math.min(Consts.GCM_MAX_BACKOFF, current * 2);
        final SharedPreferences prefs = context.getSharedPreferences(Consts.GCM_SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Consts.GCM_PREFS_BACKOFF, next);
        editor.commit();
    }
}
