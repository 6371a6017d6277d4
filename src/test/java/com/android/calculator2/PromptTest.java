/*
 * Tests the prompt chain that the count of = presses sets off. The 30th press shows a review
 * dialog; its yes leads to a rate dialog that opens a market link and records prefHasReviewed, and
 * its no leads to a feedback dialog that opens an email chooser and records prefFeedbackSent. The
 * chain always reads the newest dialog and taps its buttons by id, so each answer relies on the
 * previous tap having shown the next dialog. A stored dontshowagain in apprater stops both
 * prompting and counting.
 */
package com.android.calculator2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import roviminteractive.materialcopy.R;

@RunWith(RobolectricTestRunner.class)
public class PromptTest {

    private static void pressEquals(Activity calculator, int times) {
        for (int i = 0; i < times; i++) {
            AppDriver.press(calculator, "button_equals");
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Checks the dialog's title and buttons, then taps yes or no. */
    private static void answer(Activity calculator, int title, int yes, int no, boolean sayYes) {
        // Only the newest dialog is checked, so this works only right after the tap or press that
        // showed it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(calculator.getString(title), text(dialog, R.id.popup_title));
        assertEquals(calculator.getString(yes), text(dialog, R.id.yes));
        assertEquals(calculator.getString(no), text(dialog, R.id.nothanks));
        dialog.findViewById(sayYes ? R.id.yes : R.id.nothanks).performClick();
        AppDriver.idle(50);
    }

    @Test
    public void theThirtiethEqualsAsksForAReview() {
        Activity calculator = AppDriver.start();
        // 29 presses show nothing; the 30th shows the review dialog.
        pressEquals(calculator, 29);
        assertNull(ShadowDialog.getLatestDialog());
        pressEquals(calculator, 1);
        answer(calculator, R.string.reviewtitle, R.string.reviewyes, R.string.reviewno, true);
        answer(calculator, R.string.ratetitle, R.string.rateyes, R.string.rateno, true);
        Intent market = shadowOf(calculator).getNextStartedActivity();
        assertEquals("market", market.getData().getScheme());
        assertTrue(CalculatorActivity.prefs.getBoolean(CalculatorHelper.prefHasReviewed, false));

        // With no app to open the store link, yes opens nothing and records no review.
        CalculatorActivity.prefs.edit().remove(CalculatorHelper.prefHasReviewed).commit();
        // With checkActivities on, the market link resolves to no app, so nothing is started and
        // prefHasReviewed stays unset.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        pressEquals(calculator, 30);
        answer(calculator, R.string.reviewtitle, R.string.reviewyes, R.string.reviewno, true);
        answer(calculator, R.string.ratetitle, R.string.rateyes, R.string.rateno, true);
        assertNull(shadowOf(calculator).getNextStartedActivity());
        assertFalse(CalculatorActivity.prefs.getBoolean(CalculatorHelper.prefHasReviewed, false));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        CalculatorActivity.prefs.edit().remove(CalculatorHelper.prefHasReviewed).commit();
        pressEquals(calculator, 30);
        answer(calculator, R.string.reviewtitle, R.string.reviewyes, R.string.reviewno, false);
        // Declining the review leads to the feedback dialog, and accepting it sets
        // prefFeedbackSent before the chooser opens.
        answer(calculator, R.string.feedbacktitle, R.string.feedbackyes, R.string.feedbackno, true);
        assertTrue(CalculatorActivity.prefs.getBoolean(CalculatorHelper.prefFeedbackSent, false));
        Intent chooser = shadowOf(calculator).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
    }

    @Test
    public void noPromptOnceTheRatePromptIsStopped() {
        Activity calculator = AppDriver.start();
        calculator.getSharedPreferences("apprater", 0).edit().putBoolean("dontshowagain", true).commit();
        pressEquals(calculator, 30);
        assertNull(ShadowDialog.getLatestDialog());
        // The count stays at 0, so presses are not even counted once dontshowagain is set.
        assertEquals(0, CalculatorActivity.prefs.getInt(CalculatorHelper.prefEqualsPressCount, 0));
    }
}
