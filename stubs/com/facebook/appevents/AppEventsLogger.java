/*
 * Stand-in for Facebook's event logger (the service can't be had here): events go to Logcat.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        // Logs only to Logcat, unlike Facebook's logger, which sends the event to Facebook.
        Log.d(TAG, eventName);
    }
}
