/*
 * Replacement for arity's Util.doubleToString (arity is not served by a registry): a double as
 * short text that BigDecimal parses.
 */
package org.javia.arity;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Drops significant digits one at a time, trying the plain form at every digit count before any
 * exponent form; if even one digit does not fit, the one-digit exponent text is returned longer
 * than maxLength.
 */
public class Util {
    private static final int DOUBLE_DIGITS = 17;

    /**
     * The value rounded by roundingDigits of a double's 17 significant digits, in at most
     * maxLength characters: plain when it fits, else with an exponent ("1.5E-7"). Infinity and NaN
     * come back as such.
     */
    public static String doubleToString(double value, int maxLength, int roundingDigits) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        if (value == 0) {
            return "0";
        }
        BigDecimal rounded = new BigDecimal(value).round(
                new MathContext(DOUBLE_DIGITS - roundingDigits, RoundingMode.HALF_EVEN)).stripTrailingZeros();
        String text = null;
        for (int digits = rounded.precision(); digits > 0; digits--) {
            text = round(rounded, digits).toPlainString();
            if (text.length() <= maxLength) {
                return text;
            }
        }
        for (int digits = rounded.precision(); digits > 0; digits--) {
            BigDecimal shorter = round(rounded, digits);
            String mantissa = shorter.unscaledValue().abs().toString();
            int exponent = mantissa.length() - 1 - shorter.scale();
            text = (shorter.signum() < 0 ? "-" : "") + mantissa.charAt(0)
                    + (mantissa.length() > 1 ? "." + mantissa.substring(1) : "") + "E" + exponent;
            if (text.length() <= maxLength) {
                return text;
            }
        }
        return text;
    }

    private static BigDecimal round(BigDecimal value, int digits) {
        return value.round(new MathContext(digits, RoundingMode.HALF_EVEN)).stripTrailingZeros();
    }
}
