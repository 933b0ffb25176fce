package com.cyrevik.Adel_Ryyan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the
 * placeholder empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout placeholder) {
    }

    public static void resetAds() {
    }
}
