/*
 * Holds the calculator's process-wide state in static fields: colors, paints and display settings,
 * BigDecimal registers and range bounds, history lists, preference key names and flags. Static
 * helpers compare BigDecimal magnitudes against fixed bounds and set immersive system UI flags on
 * an activity's window. The remaining helpers read and write dated counters in
 * CalculatorActivity.prefs to decide when an interstitial may show and when to lead the user
 * through a review, rate or feedback dialog chain. blinkRunnable reposts itself on the shared
 * handler to blink the display cursor.
 */
package com.android.calculator2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.appodeal.ads.Appodeal;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * Every member is static, so each value is shared by the whole process and outlives any one
 * activity. Static initializers run top to bottom, which is why fields built from other fields
 * come after them.
 */
public class CalculatorHelper {

    /**
     * When the class loads, this int is copied into selectedColors, so assigning a new accent
     * later changes neither selectedColors nor selectedColorList.
     */
    public static int accentColor = 0xFF00BFA5;
    static int[] disabledColors = {Color.parseColor("#666666"), Color.parseColor("#666666")};
    static int[] selectedColors = {CalculatorHelper.accentColor, CalculatorHelper.accentColor};
    /**
     * Each row pairs with the color at the same index in disabledColors or selectedColors. A
     * ColorStateList returns the color of the first row whose states the view matches, so an
     * enabled view takes index 0.
     */
    static int[][] stateSet = {{android.R.attr.state_enabled}, {android.R.attr.state_selected} };
    /**
     * This has no initializer, so it reads as null until some code assigns DEGREES or RADIANS.
     */
    public static CalculatorHelper.AngleMode angleMode;
    public static Paint dividerPaint = new Paint();
    public static Paint borderPaint = new Paint();
    public static Paint textPaint = new Paint();
    public static Paint fillPaint = new Paint();
    public static Paint strokePaint = new Paint();
    public static Paint shadowPaint = new Paint();
    public static boolean storeMode = false;
    public static int keyVibrationDuration = 50;

    public static int positiveColor = 0xFF00BCD4;
    public static int textColor = 0xFFFFFFFF;
    public static int highlightColor = 0xFFFFFFFF;
    public static int buttonColor = 0xFFFFFFFF;
    public static int backgroundColor = 0xFFFFFFFF;
    public static int linkColor = 0xFF0000FF;
    /**
     * Built from stateSet and the color arrays declared above. Textual order matters, because a
     * static array read before its own initializer has run would still be null here.
     */
    public static ColorStateList disabledColorList = new ColorStateList(stateSet, disabledColors);
    public static ColorStateList selectedColorList = new ColorStateList(stateSet, selectedColors);

    public static Paint cursorPaint = new Paint();
    public static Rect cursorBounds = new Rect();
    public static int digitSpacing = 30;

    //Bounds of the range checked by isInNormalRange
    public static BigDecimal minNormal = new BigDecimal("1E-5000");
    public static BigDecimal maxNormal = new BigDecimal("1E5000");

    //Bound checked by isBelowLimit
    public static BigDecimal limitValue = new BigDecimal("1E20");

    // View references
    public static CalculatorDisplay display;
    public static SuperText superText;

    public static boolean trialShown = false;

    public static int branchCredits = -1;
    public static String shareLink = null;

    public static int precision = 6;
    public static int decimalPlaces = 3;

    public static String lastResult = null;

    public static String pendingOperation = null;

    //Timeframe variables
    public static int installGraceDays = 7;
    public static int premiumDays = 7;

    public static boolean soundEnabled = true;
    public static boolean vibrateEnabled = true;

    public static int tapCount = 0;

    //Handler that runs the cursor blink
    public static Handler handler = new Handler();

    /**
     * The working registers all start at zero. BigDecimal is immutable, so sharing the single ZERO
     * instance has no effect until each field is reassigned.
     */
    public static BigDecimal accumulator = BigDecimal.ZERO;
    public static BigDecimal operand = BigDecimal.ZERO;
    public static BigDecimal resultValue = BigDecimal.ZERO;
    public static BigDecimal previousValue = BigDecimal.ZERO;
    public static BigDecimal tempValue = BigDecimal.ZERO;
    public static BigDecimal memoryValue = BigDecimal.ZERO;
    public static BigDecimal answerValue = BigDecimal.ZERO;

    //Apperance variables
    public static int buttonTextColor = Color.BLACK;
    public static int buttonBgColor = Color.BLACK;
    public static int displayBackgroundColor = Color.WHITE;
    public static int operatorBgColor = Color.WHITE;
    public static int digitBgColor = 0xffd6d7d7;
    public static int functionBgColor = 0xffbcbdbd;
    public static int shadowColor = 0xFF000000;
    public static int borderColor = 0xFF000000;
    public static int pressedColor = 0xFF000000;
    public static int pressedTextColor = 0xFF000000;
    public static int dividerColor = Color.WHITE;
    public static int cursorColor = Color.WHITE;
    public static float cursorOffset = 0;
    public static int gridColor = Color.WHITE;
    public static int blinkColor = 0xFFFF0000;
    public static ColorStateList textColorList = null;
    public static float strokeWidth = 1;
    public static float defaultScale = 3;
    public static float initialScale = 3;
    public static boolean immersiveDisabled = true;
    public static Rect padding = null;

    public static CalculatorActivity calculatorActivity = null;

    /**
     * The four history lists start null. Calling add on any of them throws NullPointerException
     * until a list is assigned. maxHistory is the count cap declared alongside them.
     */
    public static ArrayList<Integer> numberHistory = null;
    public static ArrayList<String> stringHistory = null;
    public static ArrayList<Boolean> flagHistory = null;
    public static ArrayList<Integer> indexHistory = null;
    public static int maxHistory = 10;

    public static int randomSpan = 4;
    public static int minClearThreshold = 3;
    public static int maxDisplayDigits = 10;
    public static boolean ratingEnabled = true;
    public static int alphaValue = 175;
    public static int backdropColor = 0xFF000000;
    /**
     * Gates every analytics call that goes through runIfEnabled. The Firebase event in
     * sendFeedback does not go through it and is logged regardless.
     */
    public static boolean callbacksEnabled = true;

    /**
     * Self-rescheduling blink task. Once posted to handler, it runs every 666 ms until it is
     * removed with handler.removeCallbacks. handler was built with the no-argument constructor, so
     * it runs on the Looper of the thread that first loaded this class.
     */
    public static Runnable blinkRunnable = new Runnable() {
        public void run() {
            // Toggles between 0, which hides the cursor, and blinkColor, which shows it. One full
            // on-and-off cycle therefore takes 1332 ms.
            if (CalculatorDisplay.cursorVisible == CalculatorHelper.blinkColor)
                CalculatorDisplay.cursorVisible = 0;
            else CalculatorDisplay.cursorVisible = CalculatorHelper.blinkColor;

            // display is dereferenced on every tick, so it must be assigned before the task is
            // first posted.
            display.invalidate();
            handler.postDelayed(this, 666);
        }
    };

    //Preferences keys
    public static String prefLastResetDate = "lastResetDate";
    /**
     * lastResetDate, countSinceLastReset, dailyClearCount and clearThresh together form the daily
     * window in shouldSkipAd. lastDisplayDate drives its five-minute gap. equalsPressCount,
     * feedbackSent and hasReviewed drive the review prompt chain.
     */
    public static String prefCountSinceLastReset = "countSinceLastReset";
    public static String prefLastDisplayDate = "lastDisplayDate";
    public static String prefClearCount = "clearCount";
    public static String prefClearThreshold = "clearThresh";
    public static String prefDailyClearCount = "dailyClearCount";
    public static String prefHasReviewed = "hasReviewed";
    public static String prefStoreRequestCount = "storeRequestCount";
    public static String prefEqualsPressCount = "equalsPressCount";
    public static String prefFeedbackSent = "feedbackSent";
    public static String prefTapTipCount = "tapTipCount";
    public static String prefDelTipCount = "delTipCount";
    public static String prefZoomTipCount = "zoomTipCount";
    public static String prefRadTipCount = "radTipCount";
    public static String prefStoTipCount = "stoTipCount";

    /**
     * Multiplied by 1000 to get milliseconds. 86,400,000 still fits in an int, as does 7 ×
     * 86,400,000 for the period checks.
     */
    public static int secondsPerDay = 86400;
    /**
     * Set to true by maybePromptReview just before the review dialog opens.
     */
    public static boolean reviewPending = false;

    public enum AngleMode {
        DEGREES, RADIANS
    }

    /**
     * Strict comparison on the absolute value. For example, -3E20 gives false, 1E20 itself gives
     * false, and 99 gives true.
     */
    public static boolean isBelowLimit(BigDecimal num) {
        return num.abs().compareTo(limitValue) == -1;
    }

    public static boolean isSimpleOperands(BigDecimal num1, BigDecimal num2) {
        // Returns true if either operand is exactly zero, whatever the other operand is. Otherwise
        // both must lie in the normal range. For example, (0, 1E6000) gives true, while (2,
        // 1E6000) gives false.
        return num1.compareTo(BigDecimal.ZERO) == 0 || num2.compareTo(BigDecimal.ZERO) == 0 || (isInNormalRange(num1) && isInNormalRange(num2));
    }

    public static boolean isInNormalRange(BigDecimal num) {
        // Both bounds are exclusive, so zero, 1E-5000 and 1E5000 all fall outside the range.
        return ((num.abs().compareTo(minNormal) == 1) && (num.abs().compareTo(maxNormal) == -1));
    }

    /**
     * Runs the action synchronously on the caller's thread, or drops it without a trace when
     * callbacksEnabled is false.
     */
    public static void runIfEnabled(Runnable action) {
        if (callbacksEnabled) action.run();
    }

    public static void setImmersive(Activity activity, boolean hide) {
        // Requires all three conditions. immersiveDisabled starts true, so this does nothing until
        // some code clears that flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hide && !immersiveDisabled)
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public static void hideSystemUi(final Activity activity) {
        // Same flags and guards as setImmersive, but without the hide argument.
        if (!immersiveDisabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );

            final View decorView = activity.getWindow().getDecorView();

            // The listener keeps the window immersive. Whenever the system reports visibility
            // without the sticky flag, for example after the user reveals the bars, the flags are
            // applied again.
            decorView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if ((visibility & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == 0) {
                                decorView.setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                );
                            }
                        }
                    }
            );
        }
    }

    /**
     * Returns true to suppress the ad. It reads and writes CalculatorActivity.prefs, so that
     * static field must be set before this is called. Overall, at most five ads are shown per
     * 24-hour window, at least five minutes apart. When launched is true, dailyClearCount must
     * also reach the window's threshold.
     */
    public static boolean shouldSkipAd(boolean launched) {
        boolean skipAd;
        boolean doneBefore = CalculatorActivity.prefs.contains(prefLastResetDate);
        Date lastResetDate = new Date(CalculatorActivity.prefs.getLong(prefLastResetDate, 0));
        int countSinceLastReset = 0;
        CalculatorActivity.prefs.getInt(prefClearCount, 0);
        // The new threshold is uniform in 2..5 and is kept only when a new window starts.
        // Otherwise the stored value replaces it below.
        int clearThresh = new Random().nextInt(4) + 2;
        int dailyClearCount;
        // A new window starts on first use, or once more than 86,400,000 ms have passed since the
        // stored reset time. Each put is committed synchronously as its own write.
        if (!doneBefore || lastResetDate.getTime() + secondsPerDay * 1000 < (new Date()).getTime()) {
            Date date = new Date();
            CalculatorActivity.prefs.edit().putLong(prefLastResetDate, date.getTime()).commit();
            CalculatorActivity.prefs.edit().putInt(prefCountSinceLastReset, 0).commit();
            CalculatorActivity.prefs.edit().putInt(prefDailyClearCount, 0).commit();
            CalculatorActivity.prefs.edit().putInt(prefClearThreshold, clearThresh).commit();
            dailyClearCount = 0;
        } else {
            countSinceLastReset = CalculatorActivity.prefs.getInt(prefCountSinceLastReset, 0);
            // If the threshold key is missing, it defaults to 0, so the dailyClearCount test below
            // always passes.
            clearThresh = CalculatorActivity.prefs.getInt(prefClearThreshold, 0);
            dailyClearCount = CalculatorActivity.prefs.getInt(prefDailyClearCount, 0);
        }

        // This five-per-window cap is checked first, so it overrides every other rule.
        if (countSinceLastReset >= 5) {
            skipAd = true;
        } else {
            doneBefore = CalculatorActivity.prefs.contains(prefLastDisplayDate);
            Date lastAdDisplayDate = new Date(CalculatorActivity.prefs.getLong(prefLastDisplayDate, 0));

            // 5 * 60 * 1000 = 300,000 ms. An ad shown four minutes ago therefore forces a skip.
            if (!doneBefore || lastAdDisplayDate.getTime() + 5 * 60 * 1000 < (new Date()).getTime()) {
                // When launched is false, the ad is allowed as soon as the time gap is met. For
                // example, with launched true, dailyClearCount 2 and threshold 3, the ad is
                // skipped. The same values with launched false allow it.
                if (dailyClearCount >= clearThresh || !launched) {
                    skipAd = false;
                } else {
                    skipAd = true;
                }
            } else {
                skipAd = true;
            }
        }
        return skipAd;
    }

    public static void showInterstitial(final Activity activity, final AppEventsLogger analytics) {
        CalculatorActivity.prefs.getBoolean("isPremium", false);

        // Always false, so no interstitial is shown from here
        if (1 == 0 && !isWithinExtendedPeriod()) {
            runIfEnabled(new Runnable() {
                public void run() {
                    analytics.logEvent("Interstitial ad shown");
                }
            });

            // The guarded block writes the same display time and per-window count that
            // shouldSkipAd reads for its five-minute gap and five-per-window cap.
            CalculatorActivity.prefs.edit().putLong(prefLastDisplayDate, (new Date()).getTime()).commit();
            int countSinceLastReset = CalculatorActivity.prefs.getInt(prefCountSinceLastReset, 0) + 1;
            CalculatorActivity.prefs.edit().putInt(prefCountSinceLastReset, countSinceLastReset).commit();
            Appodeal.show(activity, 1);
        }
    }

    /**
     * Checks run in this order: at least 30 equals presses, then past the install grace period,
     * then neither feedback nor a review recorded. Only then does the dialog open.
     */
    public static void maybePromptReview(final Activity activity, final AppEventsLogger analytics) {
        int countEquals = CalculatorActivity.prefs.getInt(prefEqualsPressCount, 0);

        if (countEquals >= 30) {
            boolean withinInitial = isWithinInitialPeriod();

            if (!withinInitial) {
                // The counter is reset as soon as the grace period has passed, even when the
                // dialog is not shown. Another 30 presses are then needed before the next check.
                CalculatorActivity.prefs.edit().putInt(prefEqualsPressCount, 0).commit();
                boolean sentFeedback = CalculatorActivity.prefs.getBoolean(prefFeedbackSent, false);

                boolean claimedReview = CalculatorActivity.prefs.getBoolean(prefHasReviewed, false);
                if (!sentFeedback && !claimedReview) {
                    runIfEnabled(new Runnable() {
                        public void run() {
                            analytics.logEvent("Review prompt shown");
                        }
                    });

                    reviewPending = true;
                    showReviewDialog(activity, analytics);
                }
            }
        }
    }

    /**
     * Entry point of the prompt chain. "Yes" leads to showRateDialog and "no" leads to
     * showFeedbackDialog. Each choice dismisses this dialog first, so only one popup is open at a
     * time.
     */
    public static void showReviewDialog(final Activity activity, final AppEventsLogger analytics) {
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(roviminteractive.materialcopy.R.layout.premium_stack_white, false)
                .build();

        // All three dialogs share one custom layout and change only its texts. findViewById works
        // here because build() has already inflated the custom view. The content line is hidden,
        // leaving only the title and two buttons.
        TextView popupTitle = (TextView) dialog.findViewById(roviminteractive.materialcopy.R.id.popup_title);
        popupTitle.setText(activity.getResources().getString(roviminteractive.materialcopy.R.string.reviewtitle));
        TextView popupContent = (TextView) dialog.findViewById(roviminteractive.materialcopy.R.id.popup_content);
        popupContent.setVisibility(View.GONE);
        TextView yes = (TextView) dialog.findViewById(roviminteractive.materialcopy.R.id.yes);
        yes.setText(activity.getResources().getString(roviminteractive.materialcopy.R.string.reviewyes));
        TextView no = (TextView) dialog.findViewById(roviminteractive.materialcopy.R.id.nothanks);
        no.setText(activity.getResources().getString(roviminteractive.materialcopy.R.string.reviewno));
        dialog.findViewById(roviminteractive.materialcopy.R.id.yes)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        showRateDialog(activity, analytics);
                    }
                });
        dialog.findViewById(roviminteractive.materialcopy.R.id.nothanks)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        showFeedbackDialog(activity, analytics);
                    }
                });

        dialog.show();
    }

    public static void showFeedbackDialog(final Activity activity, final AppEventsLogger analytics) {
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(roviminteractive.materialcopy.R.layout.premium_stack_white, false)
                .build();

        TextView popupTitle = (TextView) dialog.findViewById(roviminteractive.materialcopy.R.id.popup_title);
        popupTitle.setText(activity.getResources().getString(roviminteractive.materialcopy.R.string.feedbacktitle));
        TextView popupContent = (TextView) dialog.findViewById(roviminteractive.materialcopy.R.id.popup_content);
        popupContent.setVisibility(View.GONE);
        TextView yes = (TextView) dialog.findViewById(roviminteractive.materialcopy.R.id.yes);
        yes.setText(activity.getResources().getString(roviminteractive.materialcopy.R.string.feedbackyes));
        TextView no = (TextView) dialog.findViewById(roviminteractive.materialcopy.R.id.nothanks);
        no.setText(activity.getResources().getString(roviminteractive.materialcopy.R.string.feedbackno));
        dialog.findViewById(roviminteractive.materialcopy.R.id.yes)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The flag is stored before the mail chooser opens. Even if the user
                        // cancels the chooser, maybePromptReview will stop prompting.
                        CalculatorActivity.prefs.edit().putBoolean(prefFeedbackSent, true).commit();
                        sendFeedback(activity, analytics);
                    }
                });
        // Declining only closes the dialog and stores nothing, so a later prompt can appear again.
        dialog.findViewById(roviminteractive.materialcopy.R.id.nothanks)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

        dialog.show();
    }

    public static void showRateDialog(final Activity activity, final AppEventsLogger analytics) {
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(roviminteractive.materialcopy.R.layout.premium_stack_white, false)
                .build();

        TextView popupTitle = (TextView) dialog.findViewById(roviminteractive.materialcopy.R.id.popup_title);
        popupTitle.setText(activity.getResources().getString(roviminteractive.materialcopy.R.string.ratetitle));
        TextView popupContent = (TextView) dialog.findViewById(roviminteractive.materialcopy.R.id.popup_content);
        popupContent.setVisibility(View.GONE);
        TextView yes = (TextView) dialog.findViewById(roviminteractive.materialcopy.R.id.yes);
        yes.setText(activity.getResources().getString(roviminteractive.materialcopy.R.string.rateyes));
        TextView no = (TextView) dialog.findViewById(roviminteractive.materialcopy.R.id.nothanks);
        no.setText(activity.getResources().getString(roviminteractive.materialcopy.R.string.rateno));
        dialog.findViewById(roviminteractive.materialcopy.R.id.yes)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        runIfEnabled(new Runnable() {
                            public void run() {
                                analytics.logEvent("launch_rate");
                            }
                        });

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.calculator"));
                        // hasReviewed is stored only if the store activity actually starts. If no
                        // app handles the link, the method returns early and the prompt remains
                        // eligible.
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app opens the store link.
                            return;
                        }
                        CalculatorActivity.prefs.edit().putBoolean(prefHasReviewed, true).commit();
                    }
                });
        dialog.findViewById(roviminteractive.materialcopy.R.id.nothanks)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

        dialog.show();
    }

    /**
     * Logs the event to Firebase unconditionally, and to the other logger only when
     * callbacksEnabled is true. It then opens a share chooser with the recipient and subject
     * prefilled.
     */
    static void sendFeedback(final Activity activity, final AppEventsLogger analytics) {
        FirebaseAnalytics.getInstance(activity).logEvent("launch_feedback", new Bundle());

        runIfEnabled(new Runnable() {
            public void run() {
                analytics.logEvent("launch_feedback");
            }
        });

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser mainly to email apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@calculator.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Natural Scientific Calculator");
        activity.startActivity(Intent.createChooser(intent, "Send Feedback:"));
    }

    /**
     * Returns true until installGraceDays days after the stored install time. A missing
     * installDate defaults to 0, the epoch, so the method returns false. For example, 7 × 86,400 ×
     * 1000 = 604,800,000 ms after installation, it turns false.
     */
    public static boolean isWithinInitialPeriod() {
        boolean withinInitial;
        Date installDate = new Date(CalculatorActivity.prefs.getLong("installDate", 0));
        Date installPeriodEnd = new Date(installDate.getTime() + installGraceDays * secondsPerDay * 1000);
        if ((new Date()).getTime() < installPeriodEnd.getTime()) {
            withinInitial = true;
        } else {
            withinInitial = false;
        }
        return withinInitial;
    }

    /**
     * Same calculation, using premiumDays. With both fields at 7, this method and
     * isWithinInitialPeriod agree until one of them is changed.
     */
    public static boolean isWithinExtendedPeriod() {
        boolean withinExtended;
        Date installDate = new Date(CalculatorActivity.prefs.getLong("installDate", 0));
        Date premiumPeriodEnd = new Date(installDate.getTime() + premiumDays * secondsPerDay * 1000);
        if ((new Date()).getTime() < premiumPeriodEnd.getTime()) {
            withinExtended = true;
        } else {
            withinExtended = false;
        }
        return withinExtended;
    }

} // -> IMPORTANT: ALWAYS follow the order of declaration and assignment of fields. Otherwise, some values might be initialized to zero or null in the wrong order and create unfound errors. Finish initialization before calling methods.
