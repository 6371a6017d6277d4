/*
 * Checks the start path: the activity AppDriver.start ends on, its views and keys, and a
 * calculation through them. It also checks the one-time first-start marking and toast, and the
 * share link made from the link session. CalculatorHelper's static fields carry results out of the
 * app, so each test resets the ones it reads before starting.
 */
package com.android.calculator2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Every key id that must exist on the started screen; a missing one fails with its id as the
     * message.
     */
    static final String[] KEY_IDS = {"button0", "button1", "button2", "button3", "button4", "button5",
            "button6", "button7", "button8", "button9", "button_dot", "button_del", "button_clear",
            "button_cbrt", "button_multiply", "button_divide", "button_plus", "button_minus", "button_x10x",
            "button_ans", "button_equals", "button_sto", "button_pow", "button_sin", "button_cos",
            "button_tan", "button_abs", "button_frac", "button_sqrt", "button_log10", "button_log",
            "button_factorial", "button_x3", "button_x2", "button_leftbracket", "button_rightbracket"};

    @Test
    public void startActivityStartsTheCalculatorScreen() {
        Activity calculator = AppDriver.start();

        // AppDriver.start must land on CalculatorL with the custom display and output views.
        assertTrue(calculator instanceof CalculatorL);
        assertTrue(AppDriver.view(calculator, "display") instanceof CalculatorDisplay);
        assertTrue(AppDriver.view(calculator, "output") instanceof SuperText);
        for (String id : KEY_IDS) {
            assertNotNull(id, AppDriver.view(calculator, id));
        }
        AppDriver.press(calculator, "button6", "button_multiply", "button7", "button_equals");
        // The display keeps the typed expression as 6*7 while the output line shows the result.
        assertEquals("6*7", DisplayMessageActivity.calculatorDisplay.getInput());
        assertEquals("42", AppDriver.output(calculator));
    }

    @Test
    public void theFirstStartIsMarkedOnce() {
        // Reset first because the flag is static and is read after the start.
        CalculatorHelper.trialShown = false;
        Activity calculator = AppDriver.start();
        assertTrue(CalculatorHelper.trialShown);
        // firstStart defaults to true when absent, so reading false proves the start wrote it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(calculator).getBoolean("firstStart", true));
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Copyright"));

        // A second start must not mark the trial again or show another toast (the count stays 1),
        // while still applying the stored theme 1.
        CalculatorHelper.trialShown = false;
        calculator.getSharedPreferences("CalculatorSettings", 0).edit().putInt("theme", 1).commit();
        AppDriver.start();
        assertFalse(CalculatorHelper.trialShown);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, ThemeSwitcher.sTheme);
    }

    @Test
    public void theLinkSessionMakesTheShareLink() {
        // Set to values a start would not leave, so the asserts prove the start wrote them; -1
        // must become 0, the credit value Branch reports here.
        CalculatorHelper.shareLink = null;
        CalculatorHelper.branchCredits = -1;
        AppDriver.start();
        Uri link = Uri.parse(CalculatorHelper.shareLink);
        // The path carries the object's canonical identifier, and channel and feature come from
        // the link properties, as BranchUniversalObject builds the link here.
        assertEquals("/item/12345", link.getPath());
        assertFalse(link.getQueryParameter("title").isEmpty());
        assertEquals("facebook", link.getQueryParameter("channel"));
        assertEquals("sharing", link.getQueryParameter("feature"));
        assertEquals(0, CalculatorHelper.branchCredits);

        // Link data the session cannot read: its error is logged and no link is made.
        CalculatorHelper.shareLink = null;
        // A mailto: URI is opaque, so Branch's initSession reports an error instead of reading
        // query parameters; the app logs it under the MyApp tag and shareLink stays null.
        Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:someone"))).setup();
        assertNull(CalculatorHelper.shareLink);
        assertTrue(ShadowLog.getLogsForTag("MyApp").get(0).msg.contains("mailto:someone"));
    }
}
