/*
 * A plain EditText with the two constructors used from code and from layout inflation. It declares
 * a listener type for text-size changes but keeps no listener itself.
 */
package com.android.calculator2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The formula and result fields of the formula-editing screen.
 */
public class CalculatorEditText extends EditText {

    public interface OnTextSizeChangeListener {
        void onTextSizeChanged(TextView textView, float oldSize);
    }

    public CalculatorEditText(Context context) {
        super(context);
    }

    public CalculatorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
