/*
 * Stand-in for BugSense's crash reporter (not served by any registry): remembers the API key of
 * the started session; no report leaves the device.
 */
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

    private static String sApiKey;

    public static void initAndStartSession(Context context, String apiKey) {
        sApiKey = apiKey;
    }
}
