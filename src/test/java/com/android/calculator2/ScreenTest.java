/*
 * Robolectric tests of the calculator screen. They cover the stored theme and status-bar choice
 * applied at start, and the keypad pages that enable only the visible page's keys. They also cover
 * locale-dependent digit and decimal keys, the clear key's vibration, reveal overlay and delayed
 * emptying, and the drawn pixels of an expression. Each test starts the app through AppDriver,
 * finds views by id name, and reads static colour and display fields. Settings are written to the
 * "CalculatorSettings" preferences and then the app is started again, because only the later
 * activity is expected to pick them up.
 */
package com.android.calculator2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Returns the thirteen static theme colours in a fixed order that the expected array in the
     * first test must match index for index; the values are whatever the latest start left in
     * DisplayMessageActivity.
     */
    private static int[] themeColors() {
        return new int[]{DisplayMessageActivity.inputColor, DisplayMessageActivity.cursorOnColor,
                DisplayMessageActivity.inputBackgroundColor, DisplayMessageActivity.clearRippleColor,
                DisplayMessageActivity.hamburgerColor, DisplayMessageActivity.functionTextColor,
                DisplayMessageActivity.functionSuperscriptColor, DisplayMessageActivity.numpadSuperscriptColor,
                DisplayMessageActivity.stoHighlightColor, DisplayMessageActivity.functionBackgroundColor,
                DisplayMessageActivity.functionGridColor, DisplayMessageActivity.numpadGridColor,
                DisplayMessageActivity.separatorColor};
    }

    /**
     * True when the window's flags include FLAG_FULLSCREEN, which hides the status bar; the mask
     * isolates that one bit from the other window flags.
     */
    private static boolean fullscreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void opensInTheStoredThemeWithTheStatusBarHiddenUnlessAsked() {
        // The first start runs with no stored settings, so it must show the defaults.
        Activity dark = AppDriver.start();
        assertEquals(0, ThemeSwitcher.sTheme);
        assertTrue(fullscreen(dark));
        assertEquals(0xFF212121, DisplayMessageActivity.inputBackgroundColor);

        // commit writes synchronously, so the next start reads theme 1 and statusOn true; a new
        // activity is checked because this one was set up under the old values.
        dark.getSharedPreferences("CalculatorSettings", 0).edit()
                .putInt("theme", 1).putBoolean("statusOn", true).commit();
        Activity light = AppDriver.start();
        assertEquals(1, ThemeSwitcher.sTheme);
        assertFalse(fullscreen(light));
        // The light theme's colours in themeColors order; e.g. entry 0, the input colour
        // 0xFF212121, equals the dark theme's input background asserted above.
        int[] expected = {0xFF212121, 0xFFD81B60, 0xFFFAFAFA, 0xFF26A69A, 0xFF424242, 0xFF00796B,
                0xFFE65100, 0xFF546E7A, 0xFFFFA000, 0xFFCFD8DC, 0xFFB0BEC5, 0xFFE0E0E0, 0xFFBDBDBD};
        int[] actual = themeColors();
        for (int i = 0; i < expected.length; i++) {
            // Hex strings make a failing message show ARGB digits, and the index names the colour
            // that differs.
            assertEquals("colour " + i, Integer.toHexString(expected[i]), Integer.toHexString(actual[i]));
        }
    }

    @Test
    public void keypadPagesTakeTurnsAndDigitsAreLatin() {
        Activity calculator = AppDriver.start();
        ViewPager pager = (ViewPager) AppDriver.view(calculator, "pad_pager");
        View digit = AppDriver.view(calculator, "button7");
        View sine = AppDriver.view(calculator, "button_sin");
        assertEquals(0, pager.getCurrentItem());

        // Only the visible page's keys are enabled, so page 1 disables the digit 7 and enables
        // sine, and page 0 does the reverse.
        pager.setCurrentItem(1);
        assertFalse(digit.isEnabled());
        assertTrue(sine.isEnabled());
        pager.setCurrentItem(0);
        assertTrue(digit.isEnabled());
        assertFalse(sine.isEnabled());

        // Qualifiers apply to activities started afterwards, hence a new start for each locale:
        // Egyptian Arabic must still label the key with the Latin 7, and German uses a comma for
        // the decimal key.
        RuntimeEnvironment.setQualifiers("ar-rEG");
        assertEquals("7", AppDriver.text(AppDriver.start(), "button7"));
        RuntimeEnvironment.setQualifiers("de-rDE");
        assertEquals(",", AppDriver.text(AppDriver.start(), "button_dot"));
    }

    @Test
    public void clearVibratesRevealsFromDeleteAndEmptiesDisplayAndOutput() {
        Activity calculator = AppDriver.start();
        // The stored 77 ms only reaches a newly started activity, so the app is started again.
        calculator.getSharedPreferences("CalculatorSettings", 0).edit().putInt("vibDur", 77).commit();
        calculator = AppDriver.start();
        // 12+3= puts 15 on the output line, giving clear something to empty.
        AppDriver.press(calculator, "button1", "button2", "button_plus", "button3", "button_equals");
        assertEquals("15", AppDriver.output(calculator));

        AppDriver.view(calculator, "button_clear").performClick();
        Vibrator vibrator = (Vibrator) calculator.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow records the duration passed to the last vibrate call, which must be the
        // stored 77.
        assertEquals(77, shadowOf(vibrator).getMilliseconds());

        // The reveal is drawn in the decor view's overlay; ViewOverlay offers no public way to
        // list its children, so the internal group is read by reflection and its first child
        // taken.
        ViewGroup overlay = ReflectionHelpers.getField(calculator.getWindow().getDecorView().getOverlay(),
                "mOverlayViewGroup");
        View reveal = overlay.getChildAt(0);
        Rect output = new Rect();
        AppDriver.view(calculator, "output").getGlobalVisibleRect(output);
        // The reveal must reach down to the output line's bottom edge on screen and be filled with
        // clearRippleColor.
        assertEquals(output.bottom, reveal.getBottom());
        assertEquals(DisplayMessageActivity.clearRippleColor, ((ColorDrawable) reveal.getBackground()).getColor());
        // Clearing is deferred: 15 stays on the output line until 300 ms of main-looper time have
        // run.
        assertEquals("15", AppDriver.output(calculator));

        AppDriver.idle(300);
        assertEquals("", AppDriver.output(calculator));
        // An emptied display still holds one child under its root node, so 1 is expected rather
        // than 0.
        assertEquals(1, CalculatorHelper.display.rootNode.getChildren().size());
    }

    @Test
    public void clearOnTheOldPlatformCalculatorEmptiesTheDisplay() {
        // Built directly because AppDriver.start lands on CalculatorL, as StartTest asserts.
        Activity calculator = Robolectric.buildActivity(CalculatorGB.class).setup().get();
        AppDriver.press(calculator, "button1", "button2", "button_plus", "button3", "button_equals");
        assertEquals("15", AppDriver.output(calculator));
        // The reveal view lies over the display and the output line.
        Rect covered = new Rect();
        Rect output = new Rect();
        // getGlobalVisibleRect returns false for a view with no visible area, so this also checks
        // that the reveal view is on screen.
        assertTrue(ReflectionHelpers.<View>getField(calculator, "revealView").getGlobalVisibleRect(covered));
        AppDriver.view(calculator, "output").getGlobalVisibleRect(output);
        assertEquals(output.bottom, covered.bottom);

        AppDriver.press(calculator, "button_clear");
        // This screen must be empty within 100 ms of looper time.
        AppDriver.idle(100);
        assertEquals("", AppDriver.output(calculator));
        assertEquals(1, CalculatorHelper.display.rootNode.getChildren().size());
    }

    /**
     * NATIVE mode draws real pixels, which the colour counts below depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenShowsTheExpressionInTheThemeColoursWithTheCaretAfterIt() throws Exception {
        Activity calculator = AppDriver.start();
        // Leaves 12+sin30 on the display with the caret after the final 0.
        AppDriver.press(calculator, "button1", "button2", "button_plus", "button_sin", "button3", "button0");
        Bitmap screen = AppDriver.screenshot(calculator, "target/screen-sin30.png");
        CalculatorDisplay display = CalculatorHelper.display;
        int[] origin = new int[2];
        // The display's top-left corner in window coordinates, used as the origin within the
        // screenshot.
        display.getLocationInWindow(origin);

        // Two pixels in from that corner, the display must show the input background.
        assertEquals(DisplayMessageActivity.inputBackgroundColor, screen.getPixel(origin[0] + 2, origin[1] + 2));
        // The "0" before the caret: its box, in content units, mapped onto the screen.
        ExpressionNode2 zero = CalculatorDisplay.cursor.previousSibling();
        Rect box = CalculatorDisplay.nodeBounds.get(zero);
        // Content units map to pixels as origin + offset + units × scale, rounded; e.g. offsetX
        // 10, scale 2 and a cursor left of 40 give origin + 10 + 42 × 2 = origin + 94.
        int caretX = origin[0] + Math.round(display.offsetX + (CalculatorHelper.cursorBounds.left + 2) * display.scale);
        int zeroRight = origin[0] + Math.round(display.offsetX + box.right * display.scale);
        int top = origin[1] + Math.round(display.offsetY + box.top * display.scale);
        int bottom = origin[1] + Math.round(display.offsetY + box.bottom * display.scale);
        // More than 50 input-coloured pixels left of the 0's right edge show the digits; the
        // function-colour count up to the caret shows sin is drawn in its own colour.
        assertTrue(count(screen, DisplayMessageActivity.inputColor, origin[0], top, zeroRight, bottom) > 50);
        assertTrue(count(screen, DisplayMessageActivity.functionTextColor, origin[0], top, caretX, bottom) > 50);
        // The strip from caretX − 2 up to caretX + 2 must hold over 20 cursor-coloured pixels, so
        // the caret is drawn.
        assertTrue(count(screen, DisplayMessageActivity.cursorOnColor, caretX - 2, top, caretX + 3, bottom) > 20);
        // The caret may overlap the 0 by at most 2 pixels.
        assertTrue(caretX >= zeroRight - 2);
        // If text and background shared a colour, the input-colour count above could be met by the
        // background alone.
        assertNotEquals(DisplayMessageActivity.inputColor, DisplayMessageActivity.inputBackgroundColor);
    }

    /**
     * Counts pixels exactly equal to color in the half-open box [left, right) × [top, bottom). The
     * box is clamped to the bitmap, so one that runs off an edge doesn't throw, and an inverted or
     * fully outside box gives 0.
     */
    static int count(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        int n = 0;
        for (int x = Math.max(0, left); x < Math.min(bitmap.getWidth(), right); x++) {
            for (int y = Math.max(0, top); y < Math.min(bitmap.getHeight(), bottom); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    n++;
                }
            }
        }
        return n;
    }
}
