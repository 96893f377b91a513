/*
 * Stand-in for BugSense's crash reporter (not served by any registry): a session is started and
 * no report leaves the device.
 */
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

    public static void initAndStartSession(Context context, String apiKey) {
    }
}
