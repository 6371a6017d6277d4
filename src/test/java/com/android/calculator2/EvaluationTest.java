/*
 * Checks the calculator's arithmetic two ways: through the screen, by pressing keys on a started
 * calculator and reading its output line, and directly through the exp4j ExpressionBuilder with a
 * custom factorial operator and the variables _PI_ and A. result is shared with DrawerTest and
 * always starts from a cleared display. The screen tests cover exact and rounded answers, angle
 * mode, error text, Ans, unclosed brackets and exponent forms that must fit the line, which
 * assertFits checks against a real text layout.
 */
package com.android.calculator2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.TextView;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.operator.Operator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/** Real text widths: the output line's fitting measures them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EvaluationTest {

    /** Clears, types the keys, presses = and returns the output line. */
    static String result(Activity calculator, String... keys) {
        AppDriver.press(calculator, "button_clear");
        // The 300 ms idle after clear comes before any key is typed; keep that order when adding
        // steps.
        AppDriver.idle(300);
        AppDriver.press(calculator, keys);
        AppDriver.press(calculator, "button_equals");
        return AppDriver.output(calculator);
    }

    @Test
    public void exactResults() {
        Activity calculator = AppDriver.start();
        // button1 then button2 type 12, so the sum is 12 + 3 = 15.
        assertEquals("15", result(calculator, "button1", "button2", "button_plus", "button3"));
        assertEquals("1024", result(calculator, "button2", "button_pow", "button1", "button0"));
        assertEquals("120", result(calculator, "button5", "button_factorial"));
        assertEquals("20", result(calculator, "button5", "long:button_multiply", "button2"));
        assertEquals("10", result(calculator, "button5", "long:button_divide", "button2"));
        assertEquals("0.3", result(calculator, "button0", "button_dot", "button1", "button_plus",
                "button0", "button_dot", "button2"));
        String third = result(calculator, "button1", "button_divide", "button3");
        // 1/3 has no exact form, so the test only asks for at least six 3s, and assertFits checks
        // that the digits shown fit without an ellipsis.
        assertTrue(third, third.matches("0\\.3{6,}"));
        assertFits(calculator);
    }

    @Test
    public void roundedResultsFollowTheAngleSetting() {
        Activity calculator = AppDriver.start();
        // Inexact results are shown rounded to ten decimal places, as with the square root of 2.
        assertEquals("1.4142135624", result(calculator, "button_sqrt", "button2"));
        assertEquals("0", result(calculator, "button_sin", "long:button3"));
        assertEquals("1", result(calculator, "button_log", "long:button2"));
        assertEquals("3", result(calculator, "button_log10", "button1", "button0", "button0", "button0"));

        // commit writes synchronously, so the fresh start on the next line already reads useRad as
        // false and works in degrees.
        calculator.getSharedPreferences("CalculatorSettings", 0).edit().putBoolean("useRad", false).commit();
        calculator = AppDriver.start();
        assertEquals("0.5", result(calculator, "button_sin", "button3", "button0"));
        // In degrees sin 180 prints as a plain 0.
        assertEquals("0", result(calculator, "button_sin", "button1", "button8", "button0"));
    }

    @Test
    public void faultsShowTheirKindOfError() {
        Activity calculator = AppDriver.start();
        assertEquals("Syntax error", result(calculator, "button5", "button_plus"));
        assertEquals("Math error", result(calculator, "button1", "button_divide", "button0"));
        assertEquals("Math error", result(calculator, "button_leftbracket", "button_minus", "button1",
                "button_rightbracket", "button_factorial"));
        // Both a negative argument and 501 to the factorial key give Math error, while a trailing
        // operator gives Syntax error.
        assertEquals("Math error", result(calculator, "button5", "button0", "button1", "button_factorial"));
        assertEquals("Math error", result(calculator, "long:button_sin", "button2"));

        // = on an emptied display leaves the output line as it was.
        assertEquals("42", result(calculator, "button6", "button_multiply", "button7"));
        // The three deletes remove the 7, the times sign and the 6; = on the emptied display
        // leaves 42 showing.
        AppDriver.press(calculator, "button_del", "button_del", "button_del", "button_equals");
        assertEquals("42", AppDriver.output(calculator));
    }

    @Test
    public void ansAndOpenBrackets() {
        Activity calculator = AppDriver.start();
        result(calculator, "button6", "button_multiply", "button7");
        // Ans holds the last answer, 42, so Ans + 1 gives 43.
        assertEquals("43", result(calculator, "button_ans", "button_plus", "button1"));
        // In radians sin 30 is -0.988031624; leaving the bracket open at 302 gives the same value,
        // so an open bracket is closed before evaluation.
        String closed = result(calculator, "button_sin", "button3", "button0", "button_rightbracket");
        assertEquals("-0.988031624", closed);
        assertEquals(closed, result(calculator, "button_sin", "button3", "button0"));
    }

    @Test
    public void longResultsTakeAnExponentThatFits() {
        Activity calculator = AppDriver.start();
        String power = result(calculator, "button2", "button_pow", "button2", "button0", "button0");
        // 2^200 is about 1.6069E60, so only the leading digit, a point, more digits and E60 are
        // expected.
        assertTrue(power, power.matches("1\\.6\\d+E60"));
        assertFits(calculator);
        // The mantissa is cut, not rounded, to fit.
        assertEquals(0, new BigDecimal(power).compareTo(new BigDecimal(2).pow(200)
                .round(new MathContext(power.indexOf('E') - 1, RoundingMode.DOWN))));
    }

    @Test
    public void outputFormatting() {
        Activity calculator = AppDriver.start();
        assertEquals("2.5", result(calculator, "button5", "button_divide", "button2"));
        // Powers of ten print with the bare digit 1 and no trailing point, as 1E20 and 1E-20.
        assertEquals("1E20", result(calculator, "button1", "button0", "button_pow", "button2", "button0"));
        assertEquals("1E-20", result(calculator, "button1", "button_divide", "button1", "button0", "button_pow",
                "button2", "button0"));
        // A leading minus applies to the whole power, giving -(2^200) and not (-2)^200.
        String negative = result(calculator, "button_minus", "button2", "button_pow", "button2", "button0", "button0");
        assertTrue(negative, negative.matches("-1\\.6\\d+E60"));
        assertFits(calculator);
        // 0.5 + 2^100 is about 1.2677E30; the 0.5 is far below the shown digits and vanishes from
        // the mantissa.
        String withPoint = result(calculator, "button0", "button_dot", "button5", "button_plus", "button2",
                "button_pow", "button1", "button0", "button0");
        assertTrue(withPoint, withPoint.matches("1\\.26\\d+E30"));
        assertFits(calculator);
    }

    /** The laid-out output line shows its whole text: its layout ellipsizes nothing. */
    private static void assertFits(Activity calculator) {
        TextView output = (TextView) AppDriver.view(calculator, "output");
        // getEllipsisCount(0) counts characters hidden on the first line; it needs a real layout,
        // which the native graphics mode gives.
        assertEquals(output.getText().toString(), 0, output.getLayout().getEllipsisCount(0));
    }

    private static BigDecimal evaluate(String expression) {
        // One operand, left associative, with a precedence above ^, so 2^3! reads as 2^(3!) = 64.
        Operator factorial = new Operator("!", 1, true, 10001) {
            @Override
            public BigDecimal apply(BigDecimal... args) {
                BigDecimal result = BigDecimal.ONE;
                // intValue drops the fraction, so 3.7! counts as 3! = 6, and 0, 1 and negative
                // values skip the loop and give 1.
                for (int i = 2; i <= args[0].intValue(); i++) {
                    result = result.multiply(new BigDecimal(i));
                }
                return result;
            }
        };
        // A is fixed at 5, so 2A gives 10 and AA gives 25 through implicit multiplication.
        return new ExpressionBuilder(expression).operator(factorial).variables("_PI_", "A").build()
                .setVariable("_PI_", Calculator.PI).setVariable("A", new BigDecimal(5)).evaluate();
    }

    private static void assertValue(String expected, String expression) {
        // compareTo is used, not equals, because BigDecimal.equals also compares scale and would
        // call 14 and 14.0 different.
        assertEquals(expression, 0, new BigDecimal(expected).compareTo(evaluate(expression)));
    }

    private static void assertFault(Class<? extends RuntimeException> kind, String expression) {
        try {
            evaluate(expression);
            // fail throws an AssertionError, which is not a RuntimeException, so it passes the
            // catch below and fails the test.
            fail(expression);
        } catch (RuntimeException e) {
            assertTrue(expression + ": " + e, kind.isInstance(e));
        }
    }

    @Test
    public void evaluatorRules() {
        assertValue("14", "2+3*4");
        assertValue("20", "(2+3)*4");
        assertValue("1", "7-4-2");
        // Unary minus binds looser than ^, so -2^2 is -(2^2) = -4; ^ groups to the right, giving
        // 2^(3^2) = 512 at 373.
        assertValue("-4", "-2^2");
        assertValue("-6", "2*-3");
        assertValue("512", "2^3^2");
        assertValue("64", "2^3!");
        assertValue("6", "3!");
        assertValue("6", "2(3)");
        assertValue("6", "(2)(3)");
        assertValue("10", "2A");
        assertValue("25", "AA");
        assertValue("0.5", "2^-1");
        assertEquals(0, evaluate("2_PI_").compareTo(Calculator.PI.multiply(new BigDecimal(2))));
        assertFault(IllegalArgumentException.class, "5+");
        assertFault(IllegalArgumentException.class, "(2");
        assertFault(IllegalArgumentException.class, "2)");
        assertFault(IllegalArgumentException.class, "q");
        assertFault(IllegalArgumentException.class, "1.2.3");
        assertFault(ArithmeticException.class, "1/0");
        assertFault(ArithmeticException.class, "log(0)");
        // A negative base with a fractional power throws ArithmeticException rather than giving
        // the real cube root -2.
        assertFault(ArithmeticException.class, "(-8)^(1/3)");
    }
}
