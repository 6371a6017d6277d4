/*
 * Keeps one ordered table that pairs operator text with its display symbol. The table is applied
 * forward to localize and backward to normalize. The evaluator normalizes its input and localizes
 * its result, while the expression builder localizes whatever is typed.
 */
package com.android.calculator2;

import android.content.Context;

import java.text.DecimalFormatSymbols;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns the symbols a formula is shown with into the operators the evaluator reads, and back.
 */
public class CalculatorExpressionTokenizer {
    /**
     * A LinkedHashMap keeps insertion order, so the replacements always run in the order they are
     * put below.
     */
    private final Map<String, String> replacements = new LinkedHashMap<String, String>();

    public CalculatorExpressionTokenizer(Context context) {
        char decimalSeparator = DecimalFormatSymbols.getInstance(
                context.getResources().getConfiguration().locale).getDecimalSeparator();
        // With a ',' separator, a result of 1.5 shows as 1,5, and a typed ',' is read back as '.'.
        replacements.put(".", String.valueOf(decimalSeparator));
        replacements.put("/", "\u00F7");
        replacements.put("*", "\u00D7");
        replacements.put("-", "\u2212");
        replacements.put("_PI_", "\u03C0");
    }

    public String getNormalizedExpression(String expr) {
        for (Map.Entry<String, String> replacement : replacements.entrySet()) {
            // This is plain string replacement, not token by token. Every occurrence changes, so
            // "2×π" normalizes to "2*_PI_".
            expr = expr.replace(replacement.getValue(), replacement.getKey());
        }
        return expr;
    }

    public String getLocalizedExpression(String expr) {
        for (Map.Entry<String, String> replacement : replacements.entrySet()) {
            expr = expr.replace(replacement.getKey(), replacement.getValue());
        }
        return expr;
    }
}
