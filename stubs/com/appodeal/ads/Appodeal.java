/*
 * Stand-in for the Appodeal ad service (ads are not rebuilt): shows no ad.
 */
package com.appodeal.ads;

import android.app.Activity;

public class Appodeal {
    public static boolean show(Activity activity, int adTypes) {
        // Never shows an ad, unlike Appodeal, which shows a loaded ad of the given types.
        return false;
    }
}
