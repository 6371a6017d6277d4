/*
 * Every insertion or replacement goes through replace. That method localizes the inserted text
 * with the tokenizer before storing it.
 */
package com.android.calculator2;

import android.text.SpannableStringBuilder;

/**
 * The formula being edited: text typed into it is shown with the display symbols.
 */
public class CalculatorExpressionBuilder extends SpannableStringBuilder {
    private final CalculatorExpressionTokenizer tokenizer;

    public CalculatorExpressionBuilder(CharSequence text, CalculatorExpressionTokenizer tokenizer,
                                       boolean isEdited) {
        super(text);
        this.tokenizer = tokenizer;
    }

    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
        // Only the inserted slice is localized, so typing "2*3" stores "2×3". Text already in the
        // builder is left as it was.
        String text = tokenizer.getLocalizedExpression(tb.subSequence(tbstart, tbend).toString());
        return super.replace(start, end, text, 0, text.length());
    }
}
