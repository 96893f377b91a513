/*
 * Constants shared by the base classes: names of the app, purchases and GCM shared preference
 * files, the keys stored in them, and GCM retry backoff limits.
 */
package main.java.bedrock;

/**
 * The Consts class holds constants shared by the base classes and
 * any subclasses of those.
 *
 */
public class Consts {
	
	public static final String API_PLATFORM = "Android";
	
	public static final String DEFAULT_PREFS = "preferences";
	
	public static final String PREFS_ACTIVE_ACCOUNT = "active_account";
	
	public static final String PREFS_AUTH_TOKEN = "auth_token";
	
	public static final String PURCHASES_PREFS = "purchases";
	
	public static final String GCM_SHARED_PREFS = "GCM_PREFERENCES";
	public static final String GCM_PREFS_ID = "registration_id";
	public static final String GCM_PREFS_SYNCED = "registration_synced";
	public static final String GCM_PREFS_BACKOFF = "backoff_milliseconds";
	/**
	 * 1000 * 60 * 5 is 300000 ms, five minutes; the product is computed as an int and fits before
	 * widening to long.
	 */
	public static final long GCM_MAX_BACKOFF = 1000 * 60 * 5;
	public static final long GCM_DEFAULT_BACKOFF = 3000;

}
