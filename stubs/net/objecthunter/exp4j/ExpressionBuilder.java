/*
 * Stand-in for exp4j's ExpressionBuilder (no BigDecimal exp4j is served by a registry): collects
 * the expression text, the caller's operators and the declared variable names.
 */
package net.objecthunter.exp4j;

import net.objecthunter.exp4j.operator.Operator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects builder input with no checks: unlike exp4j, operator symbols are not validated, and
 * build hands the text, operators and names to Expression instead of parsing them at once.
 */
public class ExpressionBuilder {
    private final String expression;
    private final Map<String, Operator> operators = new HashMap<String, Operator>();
    private final Set<String> variables = new HashSet<String>();

    public ExpressionBuilder(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            throw new IllegalArgumentException("Expression can not be empty");
        }
        this.expression = expression;
    }

    public ExpressionBuilder operator(Operator... operators) {
        for (Operator operator : operators) {
            this.operators.put(operator.getSymbol(), operator);
        }
        return this;
    }

    public ExpressionBuilder variables(String... variableNames) {
        variables.addAll(Arrays.asList(variableNames));
        return this;
    }

    public Expression build() {
        return new Expression(expression, operators, variables);
    }
}
