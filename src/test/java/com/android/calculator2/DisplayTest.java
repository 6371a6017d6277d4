/*
 * Robolectric tests of the natural-format display, run through the real app with AppDriver. Keys
 * build a tree of ExpressionNode2 nodes under rootNode; pressing = writes the tree out as the
 * string that getInput returns and puts the value in the output line. Taps are aimed using
 * CalculatorDisplay.nodeBounds, which holds each node's box in content units, converted to screen
 * pixels with the display's offset and scale. Each test starts its own app, but the display and
 * the stored variables are statics shared between tests.
 */
package com.android.calculator2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Robolectric runs the activities on the JVM. The one test that needs native graphics opts in on
 * its own.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

    private static CalculatorDisplay display() {
        // The display is reached through the static that CalculatorHelper holds, so it belongs to
        // the most recently created calculator.
        return CalculatorHelper.display;
    }

    /** Types the keys, presses = and returns the display's text. */
    private static String typed(Activity calculator, String... keys) {
        // Clearing first makes each call independent of the one before. The longer 300 ms idle
        // lets the clear settle before keys arrive.
        AppDriver.press(calculator, "button_clear");
        AppDriver.idle(300);
        AppDriver.press(calculator, keys);
        AppDriver.press(calculator, "button_equals");
        // getInput is read after =, because that is when the tree is written out, as the expected
        // strings in these tests show.
        return display().getInput();
    }

    /** Taps the display at a point given in content units. */
    static void tap(float x, float y) {
        CalculatorDisplay display = display();
        long now = SystemClock.uptimeMillis();
        // Content units become screen pixels as offset + unit × scale. For example, x of 10 at
        // scale 2 with offset -40 lands at -20.
        float screenX = display.offsetX + x * display.scale;
        float screenY = display.offsetY + y * display.scale;
        // A down and an up at the same point and time make a tap, not a drag.
        display.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screenX, screenY, 0));
        display.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, screenX, screenY, 0));
        AppDriver.idle(50);
    }

    /** Taps a node's box at the given fraction of its width, halfway down. */
    static void tap(ExpressionNode2 node, float across) {
        Rect box = CalculatorDisplay.nodeBounds.get(node);
        // exactCenterY is the vertical middle, so a box from 0 to 48 is tapped at 24.
        tap(box.left + box.width() * across, box.exactCenterY());
    }

    static ExpressionNode2 root(int index) {
        // The root's children are the top-level nodes in typed order, and the caret node is one of
        // them.
        return display().rootNode.getChild(index);
    }

    @Test
    public void keysBuildTheTreeThatEqualsWritesOut() {
        Activity calculator = AppDriver.start();
        assertEquals("12+3", typed(calculator, "button1", "button2", "button_plus", "button3"));
        assertEquals("sin(30)", typed(calculator, "button_sin", "button3", "button0", "button_rightbracket"));

        // The fraction takes 12 as its numerator. Tapping the middle of the denominator moves the
        // caret there, so 4 is typed into it.
        typed(calculator, "button1", "button2", "button_frac");
        ExpressionNode2 fraction = root(0);
        assertEquals("frac(a)(b)", fraction.getSymbol());
        tap(fraction.getChild(1), 0.5f);
        AppDriver.press(calculator, "button4", "button_equals");
        // A fraction writes out with each part bracketed, and 12/4 evaluates to 3.
        assertEquals("((12)/(4))", display().getInput());
        assertEquals("3", AppDriver.output(calculator));

        // Each row holds the expected write-out followed by the keys that produce it. Long presses
        // reach second functions, such as _E_ and _PI_ on 2 and 3.
        String[][] cases = {
                {"((9)^(1/2))", "button_sqrt", "button9"},
                {"3^(2)", "button3", "button_x2"},
                {"3^(3)", "button3", "button_x3"},
                {"2^(5)", "button2", "button_pow", "button5"},
                {"abs(5)", "button_abs", "button5"},
                {"((8)^(1/(3)))", "button_cbrt", "button8"},
                {"log(1)", "button_log", "button1", "button_rightbracket"},
                {"log10(1)", "button_log10", "button1", "button_rightbracket"},
                {"(2)", "button_leftbracket", "button2", "button_rightbracket"},
                {"3!", "button3", "button_factorial"},
                {"_E__PI_Ans", "long:button2", "long:button3", "button_ans"},
                {"ABXY", "long:button_factorial", "long:button_x3", "long:button_leftbracket", "long:button_rightbracket"},
                {"5$2+5&2", "button5", "long:button_multiply", "button2", "button_plus", "button5", "long:button_divide", "button2"},
                {"asin(acos(atan(", "long:button_sin", "long:button_cos", "long:button_tan"},
                {"*10^(3)", "button_x10x", "button3"},
                {"1.5", "button1", "button_dot", "button5"},
        };
        for (String[] c : cases) {
            // Every entry after the first is copied as the key list.
            String[] keys = new String[c.length - 1];
            System.arraycopy(c, 1, keys, 0, keys.length);
            assertEquals(c[0], typed(calculator, keys));
        }
    }

    @Test
    public void aTapPutsTheCaretOnTheNearerSideOrAtTheEnd() {
        Activity calculator = AppDriver.start();
        AppDriver.press(calculator, "button1", "button2", "button3");
        // The children are 1, 2, 3 and the caret. Tapping the left quarter of 2 puts the caret
        // before it, so 9 makes 1923.
        tap(root(1), 0.25f);
        AppDriver.press(calculator, "button9");
        // The caret node now sits at index 2, so root(3) is the 2. Its right quarter puts 8 after
        // it, giving 19283.
        tap(root(3), 0.75f);
        AppDriver.press(calculator, "button8");
        // A tap far past the last box sends the caret to the end, where 7 completes 192837.
        tap(2000, 20);
        AppDriver.press(calculator, "button7", "button_equals");
        assertEquals("192837", display().getInput());
    }

    @Test
    public void deleteRemovesUnwrapsAndDissolves() {
        Activity calculator = AppDriver.start();
        // Delete removes the node before the caret, so 123 becomes 12.
        assertEquals("12", typed(calculator, "button1", "button2", "button3", "button_del"));
        // Before a function group, delete unwraps it into its name and contents.
        assertEquals("sin(30", typed(calculator, "button_sin", "button3", "button0", "button_rightbracket", "button_del"));
        // The unwrapped name is left as its own top-level "sin(" node.
        assertEquals("sin(", root(0).getSymbol());

        // At the start of a numerator, delete dissolves the fraction.
        typed(calculator, "button1", "button2", "button_frac");
        // This is the first node of the numerator; tapping its left tenth puts the caret at the
        // numerator's start.
        tap(root(0).getChild(0).getChild(0), 0.1f);
        AppDriver.press(calculator, "button_del", "button_equals");
        assertEquals("12", display().getInput());
        // No group survives, so every top-level node is a leaf.
        for (ExpressionNode2 node : display().rootNode.getChildren()) {
            assertTrue(node.isLeaf());
        }
    }

    @Test
    public void stoStoresAnsInTheChosenVariable() {
        Activity calculator = AppDriver.start();
        // Each pair holds the long press that names a variable and the letter shown after storing
        // into it.
        String[][] variables = {{"long:button_factorial", "A"}, {"long:button_x3", "B"},
                {"long:button_leftbracket", "X"}, {"long:button_rightbracket", "Y"}};
        for (int i = 0; i < variables.length; i++) {
            // Stores 6×7, 7×7, 8×7 and 9×7 in turn, so A holds 42, B 49, X 56 and Y 63.
            typed(calculator, "button" + (i + 6), "button_multiply", "button7");
            // sto followed by a variable's long press stores Ans into that variable instead of
            // typing it.
            AppDriver.press(calculator, "button_sto", variables[i][0]);
            assertEquals("Ans -> " + variables[i][1], AppDriver.output(calculator));
        }
        for (int i = 0; i < variables.length; i++) {
            typed(calculator, variables[i][0], "button_plus", "button1");
            // Each variable is read back plus 1, so A gives 43.
            assertEquals(String.valueOf((i + 6) * 7 + 1), AppDriver.output(calculator));
        }

        // sto twice leaves store mode, and the variable key then types the variable.
        typed(calculator, "button2");
        // The second sto cancels the first, so the long press types A after the 2, and = gives 2 ×
        // 42.
        AppDriver.press(calculator, "button_sto", "button_sto", "long:button_factorial", "button_equals");
        // compareTo ignores scale, so 42 and 42.0 count as equal; equals would not.
        assertEquals(0, new BigDecimal(42).compareTo(DisplayMessageActivity.a));
        assertEquals("2A", display().getInput());
        assertEquals("84", AppDriver.output(calculator));
    }

    private static MotionEvent pointers(int action, float... xy) {
        // Coordinates come in x, y pairs, one pair per pointer, and pointer ids are 0 and 1 in
        // that order.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The pointer count and the two arrays must agree. Meta and button state are 0, precision
        // is 1, and the device, edge, source and flag fields are 0.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void pinch(float fromSpan, float toSpan) {
        CalculatorDisplay display = display();
        // Both fingers sit on one horizontal line through (1000, 1000), spread evenly on each side
        // by half the span.
        float c = 1000;
        display.dispatchTouchEvent(pointers(MotionEvent.ACTION_DOWN, c - fromSpan / 2, c));
        // The pointer index is packed into the action's upper bits; index 1 is the second finger
        // going down.
        display.dispatchTouchEvent(pointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                c - fromSpan / 2, c, c + fromSpan / 2, c));
        for (int step = 1; step <= 10; step++) {
            // Ten equal steps: from 300 to 1800 each step adds 150, so the span grows sixfold over
            // the gesture.
            float span = fromSpan + (toSpan - fromSpan) * step / 10;
            display.dispatchTouchEvent(pointers(MotionEvent.ACTION_MOVE, c - span / 2, c, c + span / 2, c));
        }
        display.dispatchTouchEvent(pointers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                c - toSpan / 2, c, c + toSpan / 2, c));
        display.dispatchTouchEvent(pointers(MotionEvent.ACTION_UP, c - toSpan / 2, c));
    }

    @Test
    public void dragPansAndPinchZoomsWithinLimits() {
        Activity calculator = AppDriver.start();
        AppDriver.press(calculator, "button1", "button2");
        CalculatorDisplay display = display();

        display.dispatchTouchEvent(pointers(MotionEvent.ACTION_DOWN, 200, 50));
        // Moving only half the slop does not start a drag, so the offset stays 0.
        display.dispatchTouchEvent(pointers(MotionEvent.ACTION_MOVE, 200 - CalculatorDisplay.touchSlop / 2f, 50));
        assertEquals(0, display.offsetX, 0);
        // Going past the slop starts the drag, and the next move is 40 further. Only movement
        // after the drag starts counts, which gives -40.
        display.dispatchTouchEvent(pointers(MotionEvent.ACTION_MOVE, 190 - CalculatorDisplay.touchSlop, 50));
        display.dispatchTouchEvent(pointers(MotionEvent.ACTION_MOVE, 150 - CalculatorDisplay.touchSlop, 50));
        display.dispatchTouchEvent(pointers(MotionEvent.ACTION_UP, 150 - CalculatorDisplay.touchSlop, 50));
        assertEquals(-40, display.offsetX, 0);

        // Each pinch out is a sixfold spread. Two of them reach the scale's upper limit of 5.
        pinch(300, 1800);
        pinch(300, 1800);
        assertEquals(5f, display.scale, 0);
        // 5 ÷ 6 is about 0.83, and a second ÷ 6 would go below 0.66, so the scale stops at that
        // floor.
        pinch(1800, 300);
        pinch(1800, 300);
        assertEquals(0.66f, display.scale, 0);
    }

    @Test
    public void bracketsPairIntoGroups() {
        Activity calculator = AppDriver.start();
        assertEquals("(2+3)", typed(calculator, "button_leftbracket", "button2", "button_plus", "button3", "button_rightbracket"));
        // A matched pair of brackets becomes one group node with the symbol "(x)".
        assertEquals("(x)", root(0).getSymbol());
        assertEquals("((2))", typed(calculator, "button_leftbracket", "button_leftbracket", "button2",
                "button_rightbracket", "button_rightbracket"));
        // The inner group is the first node in the outer group's contents.
        assertEquals("(x)", root(0).getChild(0).getChild(0).getSymbol());

        // A "(" typed before a lone ")" pairs with it.
        typed(calculator, "button2", "button_rightbracket");
        // Tapping the left edge of the 2 puts the "(" before it.
        tap(root(0), 0.1f);
        AppDriver.press(calculator, "button_leftbracket", "button_equals");
        assertEquals("(2)", display().getInput());
        assertEquals("(x)", root(0).getSymbol());
    }

    @Test
    public void groupsSplitAtTheCaretAndUnwrapOnDelete() {
        Activity calculator = AppDriver.start();
        typed(calculator, "button_sin", "button3", "button0", "button_rightbracket");
        // This is the 3 inside sin( ); tapping its right quarter puts the caret between 3 and 0.
        tap(root(0).getChild(0).getChild(0), 0.75f);
        AppDriver.press(calculator, "button_rightbracket", "button_equals");
        // A ")" typed inside the group closes it there, leaving the 0 and the old ")" outside:
        // sin(3)0).
        assertEquals("sin(3)0)", display().getInput());

        typed(calculator, "button_sin", "button3", "button0", "button_rightbracket");
        tap(root(0).getChild(0).getChild(0), 0.75f);
        AppDriver.press(calculator, "button_leftbracket", "button_equals");
        // A "(" typed inside takes the group's closing bracket, so the 0 is grouped and sin( is
        // left as a bare name.
        assertEquals("sin(3(0)", display().getInput());
        assertEquals("sin(", root(0).getSymbol());

        // Deleting the ")" unwraps the group to "(2", and typing ")" pairs the bracket again.
        assertEquals("(2)", typed(calculator, "button_leftbracket", "button2", "button_rightbracket",
                "button_del", "button_rightbracket"));

        // Deleting a function's name inside brackets leaves the terms after it where they were.
        typed(calculator, "button_leftbracket", "button_sin", "button3", "button_rightbracket", "button_plus",
                "button4", "button_rightbracket");
        // The path runs from the outer group to its contents, to the sin group, to its contents,
        // ending at the 3. Tapping its left edge puts the caret right after the name.
        tap(root(0).getChild(0).getChild(0).getChild(0).getChild(0), 0.1f);
        AppDriver.press(calculator, "button_del", "button_equals");
        assertEquals("(3)+4)", display().getInput());
    }

    @Test
    public void aFractionPullsInTheWholeOperandBeforeIt() {
        Activity calculator = AppDriver.start();
        // The numerator takes the whole number 12.5, not just the 5, and the empty denominator
        // writes out as ().
        assertEquals("((12.5)/())", typed(calculator, "button1", "button2", "button_dot", "button5", "button_frac"));
        assertEquals("((3^(2))/())", typed(calculator, "button3", "button_x2", "button_frac"));
        assertEquals("((Ans)/())", typed(calculator, "button_ans", "button_frac"));
        assertEquals("((sin(3))/())", typed(calculator, "button_sin", "button3", "button_rightbracket", "button_frac"));
        // After an operator there is no operand to pull in, so both parts start empty.
        assertEquals("2+(()/())", typed(calculator, "button2", "button_plus", "button_frac"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFractionAndAFunctionAreDrawnApart() throws Exception {
        Activity calculator = AppDriver.start();
        AppDriver.press(calculator, "button1", "button2", "button_frac");
        tap(root(0).getChild(1), 0.5f);
        AppDriver.press(calculator, "button4");
        // Tapping past the end takes the caret out of the denominator.
        tap(2000, 20);
        AppDriver.press(calculator, "button_plus", "button_sin", "button3", "button0", "button_rightbracket");
        Bitmap screen = AppDriver.screenshot(calculator, "target/screen-fraction.png");

        ExpressionNode2 fraction = root(0);
        Rect numerator = CalculatorDisplay.nodeBounds.get(fraction.getChild(0));
        Rect denominator = CalculatorDisplay.nodeBounds.get(fraction.getChild(1));
        // Content-unit y grows downward, so the numerator's bottom lies above the denominator's
        // top.
        assertTrue(numerator.bottom < denominator.top);
        // Each drawn part's box follows the one before it, and each shows in its colour.
        ArrayList<Rect> boxes = new ArrayList<Rect>();
        for (ExpressionNode2 node : display().rootNode.getChildren()) {
            if (!node.getSymbol().equals("cursor")) {
                boxes.add(CalculatorDisplay.nodeBounds.get(node));
            }
        }
        // The three boxes are the fraction, the plus and the sin group; the caret is left out.
        assertEquals(3, boxes.size());
        for (int i = 1; i < boxes.size(); i++) {
            assertTrue(boxes.get(i - 1).right <= boxes.get(i).left);
        }
        CalculatorDisplay display = display();
        int[] at = new int[2];
        display.getLocationInWindow(at);
        // The bar between numerator and denominator.
        int barY = at[1] + Math.round(display.offsetY + (numerator.bottom + denominator.top) / 2f * display.scale);
        int barLeft = at[0] + Math.round(display.offsetX + numerator.left * display.scale);
        int barRight = at[0] + Math.round(display.offsetX + numerator.right * display.scale);
        // Pixels in the input colour must cover more than half the numerator's width within that
        // band.
        assertTrue(ScreenTest.count(screen, DisplayMessageActivity.inputColor, barLeft, barY - 2, barRight, barY + 3)
                > (barRight - barLeft) / 2);
        Rect function = boxes.get(2);
        int left = at[0] + Math.round(display.offsetX + function.left * display.scale);
        int right = at[0] + Math.round(display.offsetX + function.right * display.scale);
        int top = at[1] + Math.round(display.offsetY + function.top * display.scale);
        int bottom = at[1] + Math.round(display.offsetY + function.bottom * display.scale);
        // The function name must show in its own colour over at least 50 pixels.
        assertTrue(ScreenTest.count(screen, DisplayMessageActivity.functionTextColor, left, top, right, bottom) > 50);
        // The last 20 pixels of the group hold the closing bracket, which is drawn in the input
        // colour.
        assertTrue(ScreenTest.count(screen, DisplayMessageActivity.inputColor, right - 20, top, right, bottom) > 20);
        // cursorBounds is in content units, and adding 2 reaches the middle of the caret, which is
        // 4 wide.
        int caretX = at[0] + Math.round(display.offsetX + (CalculatorHelper.cursorBounds.left + 2) * display.scale);
        assertTrue(caretX >= right - 1);
        assertTrue(ScreenTest.count(screen, DisplayMessageActivity.cursorOnColor, caretX - 2, top, caretX + 3, bottom) > 20);
        // If the two colours were the same, the separate counts above could pass on the same
        // pixels.
        assertNotEquals(DisplayMessageActivity.functionTextColor, DisplayMessageActivity.inputColor);
    }
}
