/*
 * Holds the current theme index in a static shared by every activity. Each activity applies it in
 * onCreate, before its views exist.
 */
package com.android.calculator2;

import android.app.Activity;

import roviminteractive.materialcopy.R;

/**
 * The app's themes by index: the index StartActivity reads from "theme" and the Themes screen
 * chooses.
 */
public class ThemeSwitcher {

    public static final int[] THEMES = {R.style.CalculatorTheme, R.style.CalculatorTheme_Light};

    /**
     * 0 selects CalculatorTheme and 1 selects CalculatorTheme_Light. Any value outside 0 to 1
     * makes the array lookup throw.
     */
    public static int sTheme = 0;

    public static void onActivityCreateSetTheme(Activity activity) {
        activity.setTheme(THEMES[sTheme]);
    }
}
