/*
 * Stand-in for AdMob's AdRequest (not served by any registry): holds the test devices.
 */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {

    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    private final Set<String> mTestDevices = new HashSet<String>();

    public AdRequest addTestDevice(String device) {
        mTestDevices.add(device);
        return this;
    }
}
