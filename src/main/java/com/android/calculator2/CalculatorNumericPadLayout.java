/*
 * Labels the digit and decimal-point buttons of the numeric pad for the device locale once the pad
 * has been inflated, and uses the inherited grid for placement. On Lollipop and newer, unless the
 * use_localized_digits resource is true, the locale is given the "nu-latn" extension so the digits
 * come out Latin. The decimal symbols for that locale supply the zero digit and the separator.
 * Each direct child button is then relabeled by its id.
 */
package com.android.calculator2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import roviminteractive.materialcopy.R;

/**
 * Lays out the numeric input pad.
 * <p/>
 * The digit and decimal point buttons are labelled for the current locale.
 */
public class CalculatorNumericPadLayout extends CalculatorPadLayout {
    public CalculatorNumericPadLayout(Context context) {
        // Chains with null attributes, so the grid falls back to its default of one row and one
        // column.
        this(context, null);
    }

    public CalculatorNumericPadLayout(Context context, AttributeSet attrs) {
        // Passes 0 as the default style attribute, so only the given attributes and the theme are
        // used.
        this(context, attrs, 0);
    }

    public CalculatorNumericPadLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onFinishInflate() {
        super.onFinishInflate();

        // Starts from the configured locale; the Lollipop branch below may only add a
        // numbering-system keyword to it.
        Locale locale = getResources().getConfiguration().locale;

        // Use the latin digits for the numeric pad on newer platforms.
        if (CompatUtils.isLollipopOrAbove() &&
                !getResources().getBoolean(R.bool.use_localized_digits)) {
            // Locale.Builder needs API 21, which is why the method carries the TargetApi
            // annotation; the "nu"="latn" keyword asks for Latin digits whatever the language.
            locale = new Locale.Builder().setLocale(locale)
                    .setUnicodeLocaleKeyword("nu", "latn").build();
        }

        // Symbols come from the possibly rewritten locale, so the Latin override also changes the
        // zero digit used below.
        DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance(locale);
        // Each digit label is zeroDigit plus the digit's value. This relies on the locale's ten
        // digits being consecutive characters; with zeroDigit '0', button7 shows "7".
        final char zeroDigit = sym.getZeroDigit();

        // Localize the digits.
        for (int i = getChildCount() - 1; i >= 0; --i) {
            View v = getChildAt(i);
            if (v instanceof Button) {
                Button b = (Button) v;

                // Buttons whose ids do not match a case, such as operators, keep the text they
                // were inflated with.
                switch (b.getId()) {
                    case R.id.button7:
                        b.setText(String.valueOf((char) (zeroDigit + 7)));
                        break;
                    case R.id.button8:
                        b.setText(String.valueOf((char) (zeroDigit + 8)));
                        break;
                    case R.id.button9:
                        b.setText(String.valueOf((char) (zeroDigit + 9)));
                        break;
                    case R.id.button4:
                        b.setText(String.valueOf((char) (zeroDigit + 4)));
                        break;
                    case R.id.button5:
                        b.setText(String.valueOf((char) (zeroDigit + 5)));
                        break;
                    case R.id.button6:
                        b.setText(String.valueOf((char) (zeroDigit + 6)));
                        break;
                    case R.id.button1:
                        b.setText(String.valueOf((char) (zeroDigit + 1)));
                        break;
                    case R.id.button2:
                        b.setText(String.valueOf((char) (zeroDigit + 2)));
                        break;
                    case R.id.button3:
                        b.setText(String.valueOf((char) (zeroDigit + 3)));
                        break;
                    case R.id.button_dot:
                        // The separator follows the locale, for example ',' for German and '.' for
                        // English.
                        b.setText(String.valueOf(sym.getDecimalSeparator()));
                        break;
                    case R.id.button0:
                        b.setText(String.valueOf(zeroDigit));
                        break;
                }
            }
        }
    }
}
