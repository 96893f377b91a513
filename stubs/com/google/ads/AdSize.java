/*
 * Stand-in for AdMob's AdSize (not served by any registry): only the smart banner size.
 */
package com.google.ads;

public class AdSize {

    /**
     * Always 50 here; a real smart banner's height follows the screen's size.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int mHeight;

    private AdSize(int height) {
        mHeight = height;
    }

    public int getHeight() {
        return mHeight;
    }
}
