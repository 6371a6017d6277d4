/*
 * Despite its name this is not an activity. It is a holder of static fields that the calculator
 * screen and its helpers share. Values stay until they are overwritten, so a newly created
 * calculator sees whatever the previous one left. The colour fields are 0 until the screen's
 * onCreate fills them.
 */
package com.android.calculator2;

import android.content.res.ColorStateList;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;

import java.math.BigDecimal;

/**
 * State of the calculator screen, kept in statics: the angle mode, the vibration length, store
 * mode, the drawer, the output line, the theme colours and the stored values.
 */
public class DisplayMessageActivity {

    public enum DegRadStatus {
        DEGREES, RADIANS
    }

    /**
     * Starts in radians; Settings stores the user's choice under "useRad".
     */
    public static DegRadStatus status = DegRadStatus.RADIANS;

    // Vibration lengths in milliseconds.
    public static int defaultVibration = 20;
    /**
     * Starts at the default; Settings stores a chosen length under "vibDur".
     */
    public static int vibrationDuration = defaultVibration;

    public static boolean stoPressed = false;

    public static Drawer drawer;
    public static Calculator calculator;
    public static TextView outputTextBox;
    public static ColorStateList oldColors;

    public static int inputColor;
    public static int cursorOnColor;
    public static int inputBackgroundColor;
    public static int clearRippleColor;
    public static int hamburgerColor;
    public static int functionTextColor;
    public static int functionSuperscriptColor;
    public static int numpadSuperscriptColor;
    public static int stoHighlightColor;
    public static int functionBackgroundColor;
    public static int functionGridColor;
    public static int numpadGridColor;
    public static int separatorColor;

    public static CalculatorDisplay calculatorDisplay;

    public static int outputTextWidth;

    /**
     * BigDecimal keeps Ans and the variables exact. Every one of them starts at zero.
     */
    public static BigDecimal ans = BigDecimal.ZERO;
    public static BigDecimal a = BigDecimal.ZERO;
    public static BigDecimal b = BigDecimal.ZERO;
    public static BigDecimal c = BigDecimal.ZERO;
    public static BigDecimal d = BigDecimal.ZERO;
    public static BigDecimal x = BigDecimal.ZERO;
    public static BigDecimal y = BigDecimal.ZERO;
}
