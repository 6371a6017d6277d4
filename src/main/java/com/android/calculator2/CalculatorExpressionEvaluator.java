/*
 * Turns display symbols back into operator text and evaluates it with exp4j, with _PI_ bound to
 * Calculator.PI. The callback receives either a localized result or an error string id.
 * Calculator.INVALID_RES_ID in that slot means there was no error.
 */
package com.android.calculator2;

import net.objecthunter.exp4j.ExpressionBuilder;

import org.javia.arity.Util;

import roviminteractive.materialcopy.R;

/**
 * Evaluates the formula through the same exp4j builder as the display's =.
 */
public class CalculatorExpressionEvaluator {

    /**
     * Characters a result may take.
     */
    private static final int MAX_DIGITS = 12;

    /**
     * Trailing significant digits of a double that are rounded away from a result.
     */
    public static final int ROUNDING_DIGITS = 2;

    public interface EvaluateCallback {
        void onEvaluate(String expr, String result, int errorResourceId);
    }

    private final CalculatorExpressionTokenizer tokenizer;

    public CalculatorExpressionEvaluator(CalculatorExpressionTokenizer tokenizer) {
        this.tokenizer = tokenizer;
    }

    public void evaluate(CharSequence expr, EvaluateCallback callback) {
        String expression = tokenizer.getNormalizedExpression(expr.toString());
        // Blank input reports neither a result nor an error, so the caller can tell it apart from
        // a syntax error.
        if (expression.trim().isEmpty()) {
            callback.onEvaluate(expression, null, Calculator.INVALID_RES_ID);
            return;
        }
        try {
            // _PI_ has to be declared as a variable before build; otherwise exp4j rejects the
            // unknown name.
            double result = new ExpressionBuilder(expression).variables("_PI_").build()
                    .setVariable("_PI_", Calculator.PI).evaluate().doubleValue();
            // The number is formatted within MAX_DIGITS with ROUNDING_DIGITS rounded away, and
            // then localized, so a decimal point shows as the locale's separator.
            callback.onEvaluate(expression, tokenizer.getLocalizedExpression(
                    Util.doubleToString(result, MAX_DIGITS, ROUNDING_DIGITS)), Calculator.INVALID_RES_ID);
        } catch (IllegalArgumentException | ArithmeticException e) {
            // Both parse failures and arithmetic failures, such as division by zero, are reported
            // as the same syntax error.
            callback.onEvaluate(expression, null, R.string.error_syntax);
        }
    }
}
