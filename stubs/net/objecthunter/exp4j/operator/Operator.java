/*
 * Stand-in for exp4j's Operator (no BigDecimal exp4j is served by a registry): an operator the
 * caller adds to ExpressionBuilder, by symbol, operand count, associativity and precedence.
 */
package net.objecthunter.exp4j.operator;

import java.math.BigDecimal;

/**
 * Holds the symbol, operand count, associativity and precedence that ExpressionBuilder keys by
 * symbol; exp4j's subtraction, division, modulo and unary-plus precedence constants are absent
 * here.
 */
public abstract class Operator {
    public static final int PRECEDENCE_ADDITION = 500;
    public static final int PRECEDENCE_MULTIPLICATION = 1000;
    public static final int PRECEDENCE_UNARY_MINUS = 5000;
    public static final int PRECEDENCE_POWER = 10000;

    private final String symbol;
    private final int numOperands;
    private final boolean leftAssociative;
    private final int precedence;

    public Operator(String symbol, int numberOfOperands, boolean leftAssociative, int precedence) {
        this.symbol = symbol;
        this.numOperands = numberOfOperands;
        this.leftAssociative = leftAssociative;
        this.precedence = precedence;
    }

    public String getSymbol() {
        return symbol;
    }

    public int getNumOperands() {
        return numOperands;
    }

    public boolean isLeftAssociative() {
        return leftAssociative;
    }

    public int getPrecedence() {
        return precedence;
    }

    public abstract BigDecimal apply(BigDecimal... args);
}
