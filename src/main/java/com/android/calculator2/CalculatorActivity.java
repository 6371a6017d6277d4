/*
 * Finishes setting up the calculator screen after Calculator.onCreate. It publishes the settings
 * and the output view into statics that CalculatorHelper and DisplayMessageActivity share, then
 * styles every Paint the display draws with, using the theme colours. Helper code that reads
 * prefs, the output line or these colours therefore depends on this onCreate having run first.
 * Results come back through onResult and are written to the same output line.
 */
package com.android.calculator2;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.TextView;

import roviminteractive.materialcopy.R;

/**
 * The calculator screen: Calculator's layout, keys and evaluation, with the state the display and
 * helper code read. CalculatorL and CalculatorGB add their reveal animation.
 */
public abstract class CalculatorActivity extends Calculator {

    /**
     * The "CalculatorSettings" preferences, the same file as Calculator.settings.
     */
    public static SharedPreferences prefs;

    // Whether Ans and each stored variable hold a rounded value.
    public static boolean ansApproximate = false;
    public static boolean aApproximate = false;
    public static boolean bApproximate = false;
    public static boolean xApproximate = false;
    public static boolean yApproximate = false;

    CalculatorDisplay display;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calculator.onCreate runs first because it fills settings, the layout and the colours
        // that the lines below read.
        super.onCreate(savedInstanceState);
        prefs = settings;
        CalculatorHelper.calculatorActivity = this;
        CalculatorHelper.superText = (SuperText) findViewById(R.id.output);
        // Points DisplayMessageActivity at the same display object that CalculatorHelper holds, so
        // both statics name one view.
        DisplayMessageActivity.calculatorDisplay = CalculatorHelper.display;

        // The display is drawn in the theme's colours resolved by Calculator.onCreate.
        CalculatorHelper.blinkColor = DisplayMessageActivity.cursorOnColor;
        CalculatorHelper.displayBackgroundColor = DisplayMessageActivity.inputBackgroundColor;
        CalculatorHelper.display.setBackgroundColor(DisplayMessageActivity.inputBackgroundColor);

        // Text paints all get the same size and the input colour. The function and superscript
        // paints are then recoloured after the loop.
        for (Paint paint : new Paint[]{ExpressionNode2.digitPaint, ExpressionNode2.zeroPaint,
                ExpressionNode2.operatorPaint, ExpressionNode2.parenPaint, ExpressionNode2.parenCurvePaint,
                ExpressionNode2.boxPaint, ExpressionNode2.functionPaint, ExpressionNode2.minusOnePaint}) {
            paint.setAntiAlias(true);
            paint.setTextSize(TokenMetrics.TEXT_SIZE);
            paint.setColor(DisplayMessageActivity.inputColor);
        }
        ExpressionNode2.functionPaint.setColor(DisplayMessageActivity.functionTextColor);
        ExpressionNode2.minusOnePaint.setColor(DisplayMessageActivity.functionSuperscriptColor);
        // The superscript paint draws at half size: 20 against 40.
        ExpressionNode2.minusOnePaint.setTextSize(TokenMetrics.TEXT_SIZE / 2);

        // Line paints draw 3-pixel outlines instead of fills. These cover the bars, the radical,
        // empty boxes and the caret.
        for (Paint paint : new Paint[]{ExpressionNode2.blankPaint, ExpressionNode2.absBarPaint,
                ExpressionNode2.radicalPaint, ExpressionNode2.fractionBarPaint, ExpressionNode2.linePaint,
                CalculatorHelper.cursorPaint}) {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(DisplayMessageActivity.inputColor);
        }
    }

    @Override
    void onResult(String result) {
        ((TextView) findViewById(R.id.output)).setText(result);
    }
}
