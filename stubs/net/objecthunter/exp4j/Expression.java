/*
 * Stand-in for exp4j's Expression on BigDecimal (no BigDecimal exp4j is served by a registry):
 * evaluates numbers, + - * / ^ (right-associative), unary minus, the caller's operators by their
 * precedence and operand count (one operand is postfix), brackets, implicit multiplication,
 * declared variables and the functions sin cos tan asin acos atan sinh cosh tanh log (natural)
 * log10 abs. + - * and integer powers are exact; division keeps DIVISION_CONTEXT digits; anything
 * computed through double sets Calculator.isIrrational. Trig follows DisplayMessageActivity.status.
 * Syntax faults throw IllegalArgumentException, math faults ArithmeticException.
 */
package net.objecthunter.exp4j;

import com.android.calculator2.Calculator;
import com.android.calculator2.DisplayMessageActivity;

import net.objecthunter.exp4j.operator.Operator;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Expression {
    static final MathContext DIVISION_CONTEXT = new MathContext(100, RoundingMode.HALF_EVEN);
    private static final int MAX_EXACT_EXPONENT = 10000;
    /**
     * Fewer built-in functions than exp4j, which also has sqrt, cbrt, exp, floor, ceil and others;
     * those names are rejected here as unknown.
     */
    private static final List<String> FUNCTIONS = Arrays.asList("sin", "cos", "tan", "asin", "acos",
            "atan", "sinh", "cosh", "tanh", "log", "log10", "abs");

    private final Map<String, Operator> operators = new HashMap<String, Operator>();
    private final Set<String> variableNames;
    private final Map<String, BigDecimal> values = new HashMap<String, BigDecimal>();
    private final List<String> names = new ArrayList<String>();
    private final List<String> tokens;
    private int next;

    Expression(String expression, Map<String, Operator> customOperators, Set<String> variableNames) {
        // There is no % operator, unlike exp4j, whose built-in operators include modulo.
        operators.put("+", binary("+", Operator.PRECEDENCE_ADDITION, true));
        operators.put("-", binary("-", Operator.PRECEDENCE_ADDITION, true));
        operators.put("*", binary("*", Operator.PRECEDENCE_MULTIPLICATION, true));
        operators.put("/", binary("/", Operator.PRECEDENCE_MULTIPLICATION, true));
        operators.put("^", binary("^", Operator.PRECEDENCE_POWER, false));
        operators.putAll(customOperators);
        this.variableNames = variableNames;
        names.addAll(FUNCTIONS);
        names.addAll(variableNames);
        this.tokens = tokenize(expression);
    }

    public Expression setVariable(String name, BigDecimal value) {
        if (!variableNames.contains(name)) {
            throw new IllegalArgumentException("Variable '" + name + "' was not declared");
        }
        values.put(name, value);
        return this;
    }

    /**
     * Returns a BigDecimal, unlike exp4j, whose evaluate returns a double.
     */
    public BigDecimal evaluate() {
        next = 0;
        BigDecimal result = parse(0);
        if (next < tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + tokens.get(next) + "'");
        }
        return result;
    }

    private Operator binary(String symbol, int precedence, boolean leftAssociative) {
        return new Operator(symbol, 2, leftAssociative, precedence) {
            @Override
            public BigDecimal apply(BigDecimal... args) {
                return arithmetic(getSymbol(), args[0], args[1]);
            }
        };
    }

    private List<String> tokenize(String expression) {
        List<String> result = new ArrayList<String>();
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (Character.isDigit(c) || c == '.') {
                while (i < expression.length()
                        && (Character.isDigit(expression.charAt(i)) || expression.charAt(i) == '.')) {
                    i++;
                }
            } else if (Character.isLetter(c) || c == '_') {
                // The longest declared name or function that starts here, so "_PI__E_" is two names.
                String name = "";
                for (String known : names) {
                    if (known.length() > name.length() && expression.startsWith(known, i)) {
                        name = known;
                    }
                }
                if (name.isEmpty()) {
                    throw new IllegalArgumentException("Unknown name at '" + expression.substring(i) + "'");
                }
                i += name.length();
            } else if (c == '(' || c == ')' || operators.containsKey(String.valueOf(c))) {
                i++;
            } else {
                throw new IllegalArgumentException("Unknown character '" + c + "'");
            }
            result.add(expression.substring(start, i));
        }
        return result;
    }

    private String peek() {
        return next < tokens.size() ? tokens.get(next) : null;
    }

    private boolean startsOperand(String token) {
        char c = token.charAt(0);
        return c == '(' || c == '.' || c == '_' || Character.isLetterOrDigit(c);
    }

    /**
     * Precedence climbing: applies every operator of at least minPrecedence. An operand that
     * directly follows another is multiplied with it.
     */
    private BigDecimal parse(int minPrecedence) {
        BigDecimal left = parseUnary();
        while (true) {
            String token = peek();
            if (token == null) {
                return left;
            }
            Operator operator = operators.get(token);
            if (operator != null) {
                if (operator.getPrecedence() < minPrecedence) {
                    return left;
                }
                next++;
                if (operator.getNumOperands() == 1) {
                    left = operator.apply(left);
                } else {
                    int rightPrecedence = operator.getPrecedence() + (operator.isLeftAssociative() ? 1 : 0);
                    left = operator.apply(left, parse(rightPrecedence));
                }
            } else if (startsOperand(token) && Operator.PRECEDENCE_MULTIPLICATION >= minPrecedence) {
                left = arithmetic("*", left, parse(Operator.PRECEDENCE_MULTIPLICATION + 1));
            } else {
                return left;
            }
        }
    }

    private BigDecimal parseUnary() {
        String token = peek();
        if ("-".equals(token) || "+".equals(token)) {
            next++;
            BigDecimal operand = parse(Operator.PRECEDENCE_UNARY_MINUS);
            return token.equals("-") ? operand.negate() : operand;
        }
        return parsePrimary();
    }

    private BigDecimal parsePrimary() {
        String token = peek();
        if (token == null) {
            throw new IllegalArgumentException("Missing operand");
        }
        next++;
        char c = token.charAt(0);
        if (c == '(') {
            BigDecimal value = parse(0);
            expect(")");
            return value;
        }
        if (Character.isDigit(c) || c == '.') {
            try {
                return new BigDecimal(token);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid number '" + token + "'");
            }
        }
        if (FUNCTIONS.contains(token)) {
            expect("(");
            BigDecimal argument = parse(0);
            expect(")");
            return function(token, argument);
        }
        if (!values.containsKey(token)) {
            throw new IllegalArgumentException("No value set for '" + token + "'");
        }
        return values.get(token);
    }

    private void expect(String token) {
        if (!token.equals(peek())) {
            throw new IllegalArgumentException("Expected '" + token + "'");
        }
        next++;
    }

    private static BigDecimal arithmetic(String symbol, BigDecimal a, BigDecimal b) {
        switch (symbol) {
            case "+":
                return a.add(b);
            case "-":
                return a.subtract(b);
            case "*":
                return a.multiply(b);
            case "/":
                // Keeps 100 significant digits, rounded half-even, where exp4j divides in double.
                return a.divide(b, DIVISION_CONTEXT);
            default:
                return power(a, b);
        }
    }

    private static BigDecimal power(BigDecimal base, BigDecimal exponent) {
        // Integer exponents up to 10000 in size are computed exactly, e.g. 2^-2 as 1 / 4 = 0.25;
        // all other exponents go through Math.pow, as exp4j always does.
        if (exponent.signum() == 0 || exponent.stripTrailingZeros().scale() <= 0) {
            if (exponent.abs().compareTo(BigDecimal.valueOf(MAX_EXACT_EXPONENT)) <= 0) {
                int n = exponent.intValue();
                BigDecimal result = base.pow(Math.abs(n));
                return n < 0 ? BigDecimal.ONE.divide(result, DIVISION_CONTEXT) : result;
            }
        }
        return throughDouble(Math.pow(base.doubleValue(), exponent.doubleValue()));
    }

    private static BigDecimal function(String name, BigDecimal x) {
        // Angles follow the app's degree/radian setting, and whole multiples give an exact 0 for
        // sin and tan, unlike exp4j, which always works in radians in double.
        boolean degrees = DisplayMessageActivity.status == DisplayMessageActivity.DegRadStatus.DEGREES;
        boolean wholeTurn = degrees ? Calculator.is180Multiple(x) : Calculator.isPiMultiple(x);
        double angle = degrees ? Math.toRadians(x.doubleValue()) : x.doubleValue();
        switch (name) {
            case "abs":
                return x.abs();
            case "sin":
                return wholeTurn ? BigDecimal.ZERO : throughDouble(Math.sin(angle));
            case "tan":
                return wholeTurn ? BigDecimal.ZERO : throughDouble(Math.tan(angle));
            case "cos":
                return throughDouble(Math.cos(angle));
            case "asin":
            case "acos":
                if (Calculator.outSideOne(x)) {
                    throw new ArithmeticException(name + " of a value outside [-1, 1]");
                }
                double inverse = name.equals("asin") ? Math.asin(x.doubleValue()) : Math.acos(x.doubleValue());
                return throughDouble(degrees ? Math.toDegrees(inverse) : inverse);
            case "atan":
                double atan = Math.atan(x.doubleValue());
                return throughDouble(degrees ? Math.toDegrees(atan) : atan);
            case "sinh":
                return throughDouble(Math.sinh(x.doubleValue()));
            case "cosh":
                return throughDouble(Math.cosh(x.doubleValue()));
            case "tanh":
                return throughDouble(Math.tanh(x.doubleValue()));
            case "log":
                return throughDouble(Math.log(x.doubleValue()));
            default:
                return throughDouble(Math.log10(x.doubleValue()));
        }
    }

    private static BigDecimal throughDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new ArithmeticException("Result is not a finite number");
        }
        // Sets an app-wide flag as a side effect, which exp4j never does.
        Calculator.isIrrational = true;
        return BigDecimal.valueOf(value);
    }
}
