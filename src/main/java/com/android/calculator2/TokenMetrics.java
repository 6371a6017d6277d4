/*
 * Keeps three lookup tables that a static block fills once: widths per token, plus heights and
 * layout offsets by name. getWidth never fails on an unknown token. A name ending in "(" is sized
 * as the name plus a bracket, and anything else takes the "op" width. Heights default to
 * TOKEN_HEIGHT and offsets default to 0.
 */
package com.android.calculator2;

import java.util.HashMap;

/**
 * Sizes of the tokens the natural display draws, in content units, and the offsets its layout
 * uses. They fit the drawing code's fixed placements: text is drawn with its baseline 39 below a
 * token's top at TEXT_SIZE, and bracket halves at 37.
 */
public class TokenMetrics {

    /**
     * Text size of the display's paints, matching the sizes below.
     */
    public static final float TEXT_SIZE = 40f;

    /**
     * The height of every token not listed in heights, which is all of them except the vinculum. A
     * height of 48 leaves 9 below the baseline at 39.
     */
    private static final int TOKEN_HEIGHT = 48;

    private static final HashMap<String, Integer> widths = new HashMap<String, Integer>();
    private static final HashMap<String, Integer> heights = new HashMap<String, Integer>();
    private static final HashMap<String, Integer> offsets = new HashMap<String, Integer>();

    static {
        for (String digit : new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"}) {
            // All ten digits share a width of 24, which "e" matches as well.
            widths.put(digit, 24);
        }
        widths.put(".", 10);
        widths.put("+", 30);
        widths.put("-", 26);
        widths.put("*", 30);
        widths.put("/", 30);
        widths.put("%", 36);
        widths.put("#", 36);
        widths.put("!", 14);
        widths.put("e", 24);
        widths.put("pi", 26);
        widths.put("Ans", 74);
        widths.put("A", 28);
        widths.put("B", 28);
        widths.put("C", 30);
        widths.put("D", 30);
        widths.put("X", 28);
        widths.put("Y", 28);
        widths.put("nPr", 28);
        widths.put("nCr", 30);
        widths.put("(", 14);
        widths.put(")", 14);
        widths.put("|", 12);
        widths.put("sin", 60);
        widths.put("cos", 64);
        widths.put("tan", 60);
        widths.put("asin", 84);
        widths.put("acos", 88);
        widths.put("atan", 84);
        widths.put("sinh", 82);
        widths.put("cosh", 86);
        widths.put("tanh", 82);
        widths.put("log", 40);
        widths.put("log10", 64);
        // The width used for operators and for any token that is not listed.
        widths.put("op", 30);
        // The caret takes up 4 units of the row.
        widths.put("cursor", 4);

        heights.put("vinculum", 8);

        offsets.put("op", 3);
        // The offset keys are layout names, not typed tokens; "frac(a)(b)" is the symbol of a
        // fraction node.
        offsets.put("frac(a)(b)", 12);
        offsets.put("mixedLeft", 4);
        offsets.put("exponent", 24);
        offsets.put("surdTop", 8);
        offsets.put("surdLeft", 22);
        offsets.put("surdRight", 4);
        offsets.put("surdPonentTop", 20);
        offsets.put("surdPonentLeft", 10);
    }

    public static int getWidth(String token) {
        Integer width = widths.get(token);
        if (width != null) {
            return width;
        }
        // An open-paren token such as "sin(" is its name followed by "(".
        if (token.length() > 1 && token.endsWith("(")) {
            // "sin(" gives 60 + 14 = 74. An unlisted "foo(" falls through to "op" and gives 30 +
            // 14 = 44.
            return getWidth(token.substring(0, token.length() - 1)) + getWidth("(");
        }
        // Any other unlisted token, such as "^", is as wide as "op", which is 30.
        return getWidth("op");
    }

    public static int getHeight(String token) {
        Integer height = heights.get(token);
        return height != null ? height : TOKEN_HEIGHT;
    }

    public static int getOffset(String token) {
        Integer offset = offsets.get(token);
        // Names that are not listed have no offset.
        return offset != null ? offset : 0;
    }
}
