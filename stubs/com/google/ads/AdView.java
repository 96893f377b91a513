/*
 * Stand-in for AdMob's AdView (not served by any registry): a plain banner view that shows a
 * placeholder text once an ad is loaded. No ad network is contacted.
 */
package com.google.ads;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        setGravity(Gravity.CENTER);
        setMinHeight(adSize.getHeight());
    }

    public void loadAd(AdRequest request) {
        setText("Advertisement");
    }
}
