/*
 * Adds one to a stored equals-press counter and then hands off to
 * CalculatorHelper.maybePromptReview. Once the rate prompt has been turned off, it does neither.
 */
package com.android.calculator2;

import android.app.Activity;
import android.content.Context;

import com.facebook.appevents.AppEventsLogger;

/**
 * Counts the = presses towards the review prompt, unless the rate prompt was stopped
 * ("dontshowagain" under "apprater", which launchRate writes).
 */
public class AppRater {

    public static void app_launched(Activity activity) {
        if (activity.getSharedPreferences("apprater", Context.MODE_PRIVATE).getBoolean("dontshowagain", false)) {
            return;
        }
        // The count lives in CalculatorActivity.prefs, not in the "apprater" file. For example, a
        // stored 4 becomes 5.
        int count = CalculatorActivity.prefs.getInt(CalculatorHelper.prefEqualsPressCount, 0) + 1;
        CalculatorActivity.prefs.edit().putInt(CalculatorHelper.prefEqualsPressCount, count).commit();
        CalculatorHelper.maybePromptReview(activity, AppEventsLogger.newLogger(activity));
    }
}
