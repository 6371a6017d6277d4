/*
 * A TextView whose three usual constructors pass through unchanged. CalculatorActivity finds it by
 * R.id.output and hands it to CalculatorHelper.superText.
 */
package com.android.calculator2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The output line under the display.
 */
public class SuperText extends TextView {
    public SuperText(Context context) {
        super(context);
    }

    public SuperText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuperText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
