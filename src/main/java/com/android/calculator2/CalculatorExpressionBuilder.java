package com.android.calculator2;

import android.text.SpannableStringBuilder;

/**
 * The formula being edited: text typed into it is shown with the display symbols.
 */
public class CalculatorExpressionBuilder extends SpannableStringBuilder {
    private final CalculatorExpressionTokenizer tokenizer;
    private boolean isEdited;

    public CalculatorExpressionBuilder(CharSequence text, CalculatorExpressionTokenizer tokenizer,
                                       boolean isEdited) {
        super(text);
        this.tokenizer = tokenizer;
        this.isEdited = isEdited;
    }

    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
        if (start != length() || end != length()) {
            // Only appending keeps the formula; any other edit starts a new one.
            isEdited = true;
        }
        String text = tokenizer.getLocalizedExpression(tb.subSequence(tbstart, tbend).toString());
        return super.replace(start, end, text, 0, text.length());
    }
}
