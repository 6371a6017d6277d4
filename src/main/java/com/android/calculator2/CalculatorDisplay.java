package com.android.calculator2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

import roviminteractive.materialcopy.R;

/**
 * cursor and nodeBounds are static, so all instances share them, and each constructor's call to
 * initialize replaces both with fresh objects.
 */
public class CalculatorDisplay extends View {

    /**
     * Caret blink state: drawCursor paints the caret line only while this is nonzero. Key presses
     * and taps set it back to CalculatorHelper.blinkColor and restart the blink timer, so the
     * caret shows at once after any interaction.
     */
    public static int cursorVisible = CalculatorHelper.blinkColor;

    /**
     * Id of the pointer that drives panning. It is reset to 1 on up, cancel and zoom; when no
     * current pointer has that id, findPointerIndex returns -1 and ACTION_MOVE is skipped until
     * the next ACTION_DOWN records a real id.
     */
    public int activePointerId = 1;
    /**
     * Drawing scale from tree units to screen pixels. initialize derives it from screen density
     * times 0.95, pinching multiplies it and clamps it to 0.66 to 5, and clearAll restores
     * CalculatorHelper.initialScale.
     */
    public float scale = CalculatorHelper.defaultScale;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Pan offset in screen pixels, applied before scaling. drawCursor resets any positive value to
     * 0, so after a draw both offsets are zero or negative and the tree's origin never sits right
     * of or below the view's corner.
     */
    public float offsetX = 0;
    public float offsetY = 0;

    private float touchX = 100;
    private float touchY = 100;

    private float focusX = 0;
    private float focusY = 0;
    private float zoomStartX;
    private float zoomStartY;

    /**
     * Top of the tree: symbol "root", not a leaf, position 0. It holds tokens directly with no op
     * level, which is why several cursor moves do nothing when the cursor's parent is root.
     */
    public ExpressionNode2 rootNode;
    /**
     * The caret node. Every edit finds it by identity (==) in cursor.getParent().getChildren(), so
     * it must sit in exactly one child list and its parent field must match that list.
     */
    public static ExpressionNode2 cursor;
    /**
     * Box of each laid-out node in tree units, before offset and scale. moveCursorTo, scanNearest
     * and moveDownOut read it; scanNearest dereferences the rectangle it gets, so every node it
     * visits needs an entry.
     */
    public static HashMap<ExpressionNode2, Rect> nodeBounds;

    /**
     * Shared scratch path, reset before each caret line is built.
     */
    static Path path = new Path();

    /**
     * Scratch results of placeCursorNearest's search, filled by scanNearest: the best node, the
     * side to place the cursor (1 before, 0 after, 2 inside an empty child), and its distance.
     * minDistance starts at 1234567890 so the first measured edge always wins.
     */
    static ExpressionNode2 closestNode = null;
    static int closestSide = 0;
    static int minDistance = 1234567890;

    /**
     * Display size in pixels, read once in initialize.
     */
    private float displayWidth;
    private float displayHeight;

    /**
     * Flat expression string. initialize seeds a fixed sample, and each "=" rebuilds it from the
     * tree in computeExpression; getInput returns whichever is current.
     */
    private String expression;

    private ScaleGestureDetector scaleDetector;

    /**
     * Gesture phases. The drag code in onTouchEvent runs only in NONE, DRAG or FLING, so ZOOM, set
     * whenever a pinch is in progress, keeps the fingers of a pinch from also panning.
     */
    public enum TouchState {
        NONE,
        DRAG,
        ZOOM,
        FLING,
        ANIMATE_ZOOM
    }

    public TouchState state;

    private boolean scaling = false;
    private boolean zooming = false;

    /**
     * Movement in pixels a finger must exceed before a drag starts or the pending tap callback is
     * withdrawn. initialize overwrites the 10 with 5 times the density scale, for example 15 on
     * xxhdpi.
     */
    public static int touchSlop = 10;

    /**
     * Within this class only insertToken sets it, for every token except "=" and "sto"; onDraw
     * clears it and runs clampScroll once, so the caret is scrolled into view after edits but not
     * after pans or zooms.
     */
    public boolean needsRedraw = false;

    /**
     * Handler bound to the looper of the thread that builds the view; here it carries only
     * clearTapRunnable.
     */
    final Handler handler = new Handler();

    /**
     * Analytics logger; each use here goes through CalculatorHelper.runIfEnabled.
     */
    com.facebook.appevents.AppEventsLogger tracker;

    /**
     * Time of the last ACTION_DOWN in milliseconds. An ACTION_UP less than 200 ms later counts as
     * a tap, however far the finger moved.
     */
    private long tapDownTime;

    Runnable clearTapRunnable = new Runnable() {

        @Override
        public void run() {
            handler.removeCallbacks(CalculatorDisplay.this.clearTapRunnable);
        }
    };

    /**
     * Density scale before the 0.95 reduction; CalculatorHelper.strokeWidth is derived from it in
     * initialize.
     */
    public Float baseScale = 0.0f;

    /**
     * Each constructor ends in initialize, so views built in code or inflated from XML start with
     * the same empty tree and settings.
     */
    public CalculatorDisplay(Context context) {
        super(context);
        initialize(context);
    }

    public CalculatorDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CalculatorDisplay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Takes the size part of each spec whatever its mode. super.onMeasure then stores View's
     * default measurement, which for EXACTLY and AT_MOST specs is that same size and for
     * UNSPECIFIED is the suggested minimum.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setState(TouchState s) {
        state = s;
    }

    /**
     * Pixel area as an int; an empty or zero-sized rectangle gives 0. moveCursorTo uses it to
     * prefer the smallest, innermost box under a tap.
     */
    private float area(Rect r) {
        return (r.bottom - r.top) * (r.right - r.left);
    }

    /**
     * Maps a screen tap into tree units by undoing drawCursor's translate and scale: with offsetX
     * -100 and scale 2, a tap at x 300 becomes (300 + 100) / 2 = 200. The cursor is then placed
     * from the smallest box containing that point, or at the end of root when no box contains it.
     */
    public void moveCursorTo(float x, float y) {
        float xF = x;
        float yF = y;

        xF = xF - offsetX;
        yF = yF - offsetY;
        xF = xF / scale;
        yF = yF / scale;
        touchX = xF;
        touchY = yF;

        ExpressionNode2 touchNode = null;

        // Find which symbol was touched.
        Rect closest = new Rect(0, 0, 0, 0);

        for (Map.Entry<ExpressionNode2, Rect> entry : nodeBounds.entrySet()) {
            ExpressionNode2 key = entry.getKey();
            Rect value = entry.getValue();

            // A box is a candidate only while nothing has been found or it is no larger than the
            // best so far. HashMap order is unspecified, so among equal-sized leaves the first one
            // met wins, while an equal best box that is an op or root gives way to the later one.
            if ((area(closest) == 0) || (area(closest) >= area(value))) {
                if (value.contains((int) xF, (int) yF)) {
                    if (area(closest) == area(value) && touchNode != null) {
                        String touchedSymbol = touchNode.getSymbol();

                        // With equal areas, keep the node already found unless it is a container.
                        if (!touchedSymbol.equals("op") && !touchedSymbol.equals("root")) {
                            continue;
                        }
                    }
                    closest = value;
                    touchNode = key;
                }
            }
        }

        // If touch node is not found, place cursor at end of root expression.
        if (touchNode == null) {
            cursor.getParent().getChildren().remove(cursor);
            cursor.setParent(rootNode);
            cursor.setPosition(1);
            rootNode.addChild(cursor);
        }

        // If touch node was found, place cursor to either side based on touch position.
        if (touchNode != null && touchNode != cursor && touchNode != rootNode) {
            // Remove cursor from expression tree.
            ArrayList<ExpressionNode2> children = cursor.getParent().getChildren();
            // The cursor is detached first so that the insertions below cannot leave a second copy
            // of it in any list.
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i) == cursor) {
                    children.remove(i);
                    break;
                }
            }

            // Manage call to enter group.
            String touchedSymbol = touchNode.getSymbol();
            // A "(x)" group box is split into bands from its left edge. Suppose "sin" is 20 wide
            // and "(" and ")" are 6, with the box from 100 to 180: a tap at 112 is 12 in, under 20
            // + 3, so the cursor goes before the group; at 178 it is past 80 - 3 and lands after
            // it; at 175 it is within the last 6 and lands at the end inside; anything else lands
            // at the start inside.
            if (touchedSymbol.length() >= 3 && touchedSymbol.substring(touchedSymbol.length() - 3, touchedSymbol.length()).equals("(x)")) {
                int groupPositionX = (int) xF - closest.left;
                if (groupPositionX < TokenMetrics.getWidth(touchedSymbol.substring(0, touchedSymbol.length() - 3)) + TokenMetrics.getWidth("(") / 2) {
                    moveCursorBefore(touchNode);
                } else if (groupPositionX > closest.right - closest.left - TokenMetrics.getWidth(")") / 2) {
                    // Entering at the end and then calling moveRight leaves the group through its
                    // last operand, placing the cursor right after the group.
                    enterNodeEnd(touchNode.getChildren().get(0));
                    moveRight();
                } else if (groupPositionX >= closest.right - closest.left - TokenMetrics.getWidth(")")) {
                    enterNodeEnd(touchNode.getChildren().get(0));
                } else {
                    enterNodeStart(touchNode.getChildren().get(0));
                }
                return;
            }

            switch (touchNode.getSymbol()) {
                // An op box that won the search, such as an empty operand, receives the cursor at
                // its end, one level deeper than the op.
                case "op": {
                    touchNode.getChildren().add(cursor);
                    cursor.setParent(touchNode);
                    cursor.setPosition(touchNode.getPosition() + 1);
                    return;
                }
                default: {
                    ArrayList<ExpressionNode2> parentNodes = touchNode.getParent().getChildren();
                    for (int i = 0; i < parentNodes.size(); i++) {
                        if (parentNodes.get(i) == touchNode) {

                            // With overlaps, it is easier to check if (xF - start)*2 is past end than to check if xF is past middle.
                            if (((int) xF * 2) - (closest.left * 2) > closest.right - closest.left) {
                                // For a box from 40 to 60, a tap at 52 gives 104 - 80 = 24, more
                                // than the width 20, so the cursor goes after the node; a tap at
                                // 49 gives 18 and goes before it.
                                parentNodes.add(i + 1, cursor);
                            } else {
                                parentNodes.add(i, cursor);
                            }
                            cursor.setParent(touchNode.getParent());
                            // The cursor joins the touched node's list, so it takes that node's
                            // depth.
                            cursor.setPosition(touchNode.getPosition());
                            return;
                        }
                    }
                    return;
                }
            }
        }

        // 13 is the left margin used for drawing and layout, so a tap left of the first token puts
        // the cursor at the start of root. This runs only when no earlier branch returned.
        if ((int) xF < 13) {
            enterNodeStart(rootNode);
        }
    }

    /**
     * Moves the cursor into node's parent list right before node, at node's depth; node must have
     * a parent.
     */
    private void moveCursorBefore(ExpressionNode2 node) {
        cursor.getParent().getChildren().remove(cursor);
        cursor.setPosition(node.getPosition());
        cursor.setParent(node.getParent());
        for (int i = 0; i < node.getParent().getChildren().size(); i++) {
            if (node.getParent().getChildren().get(i) == node) {
                node.getParent().getChildren().add(i, cursor);
                break;
            }
        }
    }

    /**
     * Same as moveCursorBefore, but the cursor goes just after node.
     */
    private void moveCursorAfter(ExpressionNode2 node) {
        cursor.getParent().getChildren().remove(cursor);
        cursor.setPosition(node.getPosition());
        cursor.setParent(node.getParent());
        for (int i = 0; i < node.getParent().getChildren().size(); i++) {
            if (node.getParent().getChildren().get(i) == node) {
                node.getParent().getChildren().add(i + 1, cursor);
                break;
            }
        }
    }

    /**
     * Largest single-axis distance between the oldest batched sample of this event and its current
     * position, or 0 when the event carries no history. For a sample at (10, 40) and now (14, 52)
     * it returns 12.
     */
    private int historyDistance(MotionEvent event) {
        return event.getHistorySize() > 0 ? (int) Math.max(Math.abs(event.getHistoricalX(0) - event.getX()),
                Math.abs(event.getHistoricalY(0) - event.getY())) : 0;
    }

    /**
     * Order matters: the scale detector sees each event first so a pinch sets ZOOM before the drag
     * code checks the state, and tap detection runs before the state switch whatever the state is.
     * Returning true keeps the rest of each gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Let the ScaleGestureDetector inspect all events.
        scaleDetector.onTouchEvent(ev);

        if (scaleDetector.isInProgress()) {
            activePointerId = 1;
            setState(TouchState.ZOOM);
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            handler.postDelayed(clearTapRunnable, 500);
        }
        if ((ev.getAction() == MotionEvent.ACTION_CANCEL) || (ev.getAction() == MotionEvent.ACTION_UP)) {
            handler.removeCallbacks(clearTapRunnable);
        }

        switch (ev.getAction()) {
            // Movement past the slop between batched samples withdraws the pending tap callback.
            case MotionEvent.ACTION_MOVE:
                int historyDistance = historyDistance(ev);
                if (historyDistance > CalculatorDisplay.touchSlop) {
                    handler.removeCallbacks(clearTapRunnable);
                }
                break;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tapDownTime = Calendar.getInstance().getTimeInMillis();
                break;
            case MotionEvent.ACTION_UP:
                long tapUpTime = Calendar.getInstance().getTimeInMillis();

                // A quick release counts as a tap: the cursor jumps to the touched spot, the tree
                // is laid out again, and the caret is shown at once with its next blink step 666
                // ms away.
                if (tapUpTime - tapDownTime < 200) {
                    CalculatorHelper.runIfEnabled(new Runnable() {
                        @Override
                        public void run() {
                            tracker.logEvent("screen tapped");
                        }
                    });

                    moveCursorTo(ev.getX(), ev.getY());
                    scrollToCursor();

                    // Keep the cursor visible right after cursor interaction.
                    cursorVisible = CalculatorHelper.blinkColor;
                    CalculatorHelper.handler.removeCallbacks(CalculatorHelper.blinkRunnable);
                    CalculatorHelper.handler.postDelayed(CalculatorHelper.blinkRunnable, 1 * 666);

                    invalidate();
                }
                break;
        }

        // Panning runs unless a pinch owns the gesture.
        if (state == TouchState.NONE || state == TouchState.DRAG || state == TouchState.FLING) {
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    final float x = ev.getX();
                    final float y = ev.getY();

                    // Remember where we started
                    lastTouchX = x;
                    lastTouchY = y;

                    // Save the ID of this pointer (in case of dragging)
                    activePointerId = ev.getPointerId(0);

                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Find the index of the active pointer and fetch its position
                    final int pointerIndex =
                            ev.findPointerIndex(activePointerId);
                    // -1 means the active id is not among the current pointers, for example after
                    // it was reset to 1 with a single finger down; the move is then skipped.
                    if (pointerIndex != -1) {
                        final float x = ev.getX(pointerIndex);
                        final float y = ev.getY(pointerIndex);

                        // Calculate the distance moved
                        float dx = x - lastTouchX;
                        float dy = y - lastTouchY;

                        // The first move beyond the slop switches to DRAG and zeroes dx and dy, so
                        // the view does not jump by the slop distance; the DRAG block below
                        // records this point as the new start. With a slop of 10, a 12 px move
                        // leaves the offset unchanged, and a further 3 px move shifts it by 3.
                        if ((int) Math.max(Math.abs(dx), Math.abs(dy)) > touchSlop && !(state == TouchState.DRAG)) {
                            setState(TouchState.DRAG);

                            CalculatorHelper.runIfEnabled(new Runnable() {
                                @Override
                                public void run() {
                                    tracker.logEvent("screen pan began");
                                }
                            });
                            handler.removeCallbacks(clearTapRunnable);
                            dx = 0;
                            dy = 0;
                        }

                        // Remember this touch position for the next move event
                        if (state == TouchState.DRAG) {
                            // Pan in screen pixels, not divided by scale, so the content follows
                            // the finger at any zoom.
                            offsetX += dx;
                            offsetY += dy;
                            lastTouchX = x;
                            lastTouchY = y;
                            invalidate();
                        }
                    }

                    break;
                }

                // Lifting or cancelling ends the gesture; the next ACTION_DOWN records a fresh
                // pointer.
                case MotionEvent.ACTION_UP: {
                    activePointerId = 1;
                    setState(TouchState.NONE);
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    activePointerId = 1;
                    setState(TouchState.NONE);
                    break;
                }

                // When the panning finger lifts while another stays down, tracking moves to the
                // remaining pointer at index 0 or 1 so its position does not jump. The state is
                // set to NONE, so that finger must again cross the slop before panning resumes.
                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        if (ev.getPointerCount() < 2 && newPointerIndex == 1) {
                            newPointerIndex = 0;
                        }

                        lastTouchX = ev.getX(newPointerIndex);
                        lastTouchY = ev.getY(newPointerIndex);
                        activePointerId = ev.getPointerId(newPointerIndex);
                    }
                    setState(TouchState.NONE);
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Sets up density scale, slop, stroke width, the gesture detector, the bounds map and a tree
     * holding only the cursor, then stores this view in CalculatorHelper.display and starts the
     * caret blink with no delay. The drawing scale is settled before touchSlop and
     * CalculatorHelper.initialScale, which both derive from it.
     */
    private void initialize(Context context) {

        tracker = com.facebook.appevents.AppEventsLogger.newLogger(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Use software rendering on API 11 to 17.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Density bucket read from a string resource. An unmatched value keeps the starting scale
        // from CalculatorHelper.defaultScale.
        switch (context.getString(R.string.density)) {
            case "ldpi":
                scale = 0.75f;
                break;

            case "mdpi":
                scale = 1f;
                break;

            case "hdpi":
                scale = 1.5f;
                break;

            case "xhdpi":
                scale = 2f;
                break;

            case "xxhdpi":
                scale = 3f;
                break;

            case "xxxhdpi":
                scale = 4f;
                break;
        }

        // Truncated to int: ldpi gives (int) 3.75 = 3, xxhdpi gives 15.
        touchSlop = (int) (5 * scale); // Scaled by screen density.
        baseScale = scale;

        // Stroke width is 95% of the density scale, for example 1.9 on xhdpi.
        CalculatorHelper.strokeWidth = baseScale;
        CalculatorHelper.strokeWidth *= 0.95f;

        // The starting drawing scale is also 95% of density, and initialScale keeps it for
        // clearAll; an unmatched density string leaves CalculatorHelper.defaultScale times 0.95.
        scale *= 0.95f;

        CalculatorHelper.initialScale = scale;

        needsRedraw = false;

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setState(TouchState.NONE);

        // A new map replaces the static one, so bounds from an earlier instance are dropped.
        nodeBounds = new HashMap<ExpressionNode2, Rect>();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        displayWidth = size.x;
        displayHeight = size.y;

        // Fixed sample held until the first "=" rebuilds the string from the tree.
        expression = "(SIN(1)*COS(2))+FRAC(12/4)+12/4+12*4+1.25";

        // The tree starts as root holding only the cursor, one level deeper.
        rootNode = new ExpressionNode2(null, "root", false, 0);

        cursor = new ExpressionNode2(rootNode, "cursor", true, 1);
        rootNode.addChild(cursor);

        Log.d("LOG", "WHERE IS MY LOG???");

        CalculatorHelper.display = this;
        CalculatorHelper.handler.removeCallbacks(CalculatorHelper.blinkRunnable);
        CalculatorHelper.handler.postDelayed(CalculatorHelper.blinkRunnable, 0 * 666);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawCursor(canvas);
        // When a key changed the tree, the offset is clamped, the canvas is filled with
        // CalculatorHelper.displayBackgroundColor and the tree is drawn again. This makes the
        // clamped offset show in the same frame.
        if (needsRedraw) {
            // Cleared before clampScroll so later frames draw once until the next edit sets it
            // again.
            needsRedraw = false;
            clampScroll();
            canvas.drawColor(CalculatorHelper.displayBackgroundColor);
            drawCursor(canvas);
        }
    }

    /**
     * Allocates four history lists with one slot per node counted by rootNode.countNodes(), filled
     * with 0, empty strings, true and 0, then records the layout from (0, 0).
     */
    public void resetResults() {
        int count = rootNode.countNodes();
        CalculatorHelper.numberHistory = new ArrayList<Integer>(Collections.nCopies(count, 0));
        CalculatorHelper.stringHistory = new ArrayList<String>(Collections.nCopies(count, ""));
        CalculatorHelper.flagHistory = new ArrayList<Boolean>(Collections.nCopies(count, true));
        CalculatorHelper.indexHistory = new ArrayList<Integer>(Collections.nCopies(count, 0));

        rootNode.recordLayout(0, 0);
    }

    /**
     * Draws the whole tree as well as the caret. The canvas is translated by the offsets and then
     * scaled about (0, 0), so a tree point x appears at x * scale + offsetX, which moveCursorTo
     * inverts. save and restore keep the transform from carrying into onDraw's second pass.
     */
    private void drawCursor(Canvas canvas) {
        canvas.save();

        // The test reduces to offsetX > 0: positive offsets are dropped before drawing.
        if (((offsetX * -1) - ((0) * scale)) < 0) {
            offsetX = 0;
        }
        if (((offsetY * -1) - ((0) * scale)) < 0) {
            offsetY = 0;
        }

        canvas.translate(offsetX, offsetY);

        canvas.scale(scale, scale, 0, 0);

        // Tree origin at (13, 8) tree units; scrollToCursor lays out from the same point so layout
        // and drawing agree.
        rootNode.draw(canvas, 13, 8);

        path.reset();
        path.moveTo(CalculatorHelper.cursorBounds.left + 2, CalculatorHelper.cursorBounds.top);
        path.lineTo(CalculatorHelper.cursorBounds.left + 2, CalculatorHelper.cursorBounds.bottom + 4);
        if (cursorVisible != 0) {
            CalculatorHelper.cursorPaint.setColor(CalculatorHelper.blinkColor);
            ExpressionNode2.drawPathScaled(canvas, path, CalculatorHelper.cursorPaint);
        }

        canvas.restore();
    }

    /**
     * Only lays the tree out again at the drawing origin; the offset itself is adjusted by
     * clampScroll during the next onDraw when needsRedraw is set.
     */
    public void scrollToCursor() {
        ExpressionNode2.layoutAt(rootNode, 13, 8);
    }

    /**
     * closeParen must be a ")" leaf in an op whose parent is a "(x)" group with its own parent;
     * the getParent chain fails otherwise. In the grandparent list, the group is replaced by a
     * copy of the group holding the nodes before the ")", then the nodes after it, then a new ")"
     * leaf. The old ")" leaf is dropped. Returns the new ")" leaf for pairParens to continue
     * from, or null when the group is not in its parent's list.
     */
    private ExpressionNode2 closeGroup(ExpressionNode2 closeParen) {
        // Three steps up from closeParen: its op, the group, and the group's container, whose list
        // is rebuilt.
        ExpressionNode2 groupNode = closeParen.getParent().getParent();
        ExpressionNode2 parentNode = closeParen.getParent().getParent().getParent();
        ArrayList<ExpressionNode2> parentNodes = closeParen.getParent().getParent().getParent().getChildren();
        ArrayList<ExpressionNode2> children = closeParen.getParent().getChildren();

        // Find grouped expression node.
        for (int i = 0; i < parentNodes.size(); i++) {
            if (parentNodes.get(i) == groupNode) {
                // The group is taken out at i and its replacements are inserted at the same index
                // below, so surrounding siblings keep their order.
                parentNodes.remove(i);

                ArrayList<ExpressionNode2> grandChildNodes = new ArrayList<ExpressionNode2>();
                // Positions are two levels shallower than closeParen's, since the new nodes
                // live in the group's parent.
                ExpressionNode2 wrapperNode = new ExpressionNode2(parentNode, groupNode.getSymbol(), false, closeParen.getPosition() - 2);
                // Depth check: with the group at 3, its op at 4 and closeParen at 5, the new group
                // gets 3 and its op 4, so nodes kept inside need no position change, while nodes
                // moved out drop from 5 to 3.
                ExpressionNode2 dummyNode = new ExpressionNode2(wrapperNode, "op", false, closeParen.getPosition() - 1);
                // closeParen's lowered position is reused for the new ")" leaf created below; the
                // old leaf is not put back in any list.
                closeParen.setParent(parentNode);
                closeParen.setPosition(closeParen.getPosition() - 2);
                wrapperNode.addChild(dummyNode);

                // Nodes before the close paren stay in the group, nodes after it move up.
                for (int j = 0; j < children.size(); j++) {
                    if (children.get(j) == closeParen) {
                        for (int k = j + 1; k < children.size(); k++) {
                            children.get(k).setParent(parentNode);
                            children.get(k).setPosition(children.get(k).getPosition() - 2);
                            grandChildNodes.add(children.get(k));
                        }
                        break;
                    }
                    children.get(j).setParent(dummyNode);
                    dummyNode.getChildren().add(children.get(j));
                }

                // The group goes first, and the fresh ")" goes last, after the nodes that followed
                // the old one, so pairParens can match it with an open paren further out.
                grandChildNodes.add(0, wrapperNode);

                wrapperNode = new ExpressionNode2(parentNode, ")", true, closeParen.getPosition());
                grandChildNodes.add(wrapperNode);

                // Insert child nodes into parent's expression tree list.
                parentNodes.addAll(i, grandChildNodes);

                return wrapperNode;
            }
        }
        return null;
    }

    /**
     * Scrolls so the caret box lies inside the view. The visible area in tree units runs from
     * -offsetX / scale to (width - offsetX) / scale, and likewise vertically; an overshoot is
     * multiplied back by scale into pixels. With scale 2, offsetX -100 and width 600 the view
     * shows 50 to 350; a caret at 40, less the 30-unit margin, is 10, so offsetX grows by (50 -
     * 10) * 2 = 80 to -20.
     */
    public void clampScroll() {
        Rect showRect = CalculatorHelper.cursorBounds;

        float clipLeft = showRect.left;

        cursor.previousSibling();

        // The 30 extra units on the left keep some text before the caret visible after scrolling
        // left.
        clipLeft = clipLeft - 30;

        float clipRight = showRect.right;
        float clipTop = showRect.top;
        float clipBottom = showRect.bottom;

        int width = getWidth();
        int height = getHeight();

        int parentLeft = (int) (0 - offsetX);
        int parentTop = (int) (0 - offsetY);

        int parentLeftScaled = (int) (parentLeft / scale);
        int parentTopScaled = (int) (parentTop / scale);

        int parentRight = (int) (width - offsetX);
        int parentBottom = (int) (height - offsetY);

        int parentRightScaled = (int) (parentRight / scale);
        int parentBottomScaled = (int) (parentBottom / scale);

        // Only one vertical and one horizontal correction is made; when the caret box is taller or
        // wider than the view, the top and left edges win.
        if (clipTop < parentTopScaled) {
            offsetY += (parentTopScaled - clipTop) * scale;
        } else if (clipBottom > parentBottomScaled) {
            offsetY -= (clipBottom - parentBottomScaled) * scale;
        }

        if (clipLeft < parentLeftScaled) {
            offsetX += (parentLeftScaled - clipLeft) * scale;
        } else if (clipRight > parentRightScaled) {
            offsetX -= scale * (clipRight - parentRightScaled);
        }
    }

    /**
     * openParen must be an open-paren leaf in an op whose parent is a "(x)" group. The group
     * becomes its own open-paren leaf (e.g. "sin(x)" gives "sin("), followed by the nodes that
     * were before openParen. Last comes a new group named after openParen, holding the
     * nodes after it. Returns the new open-paren leaf, or null when the group is not in its
     * parent's list.
     */
    private ExpressionNode2 openGroup(ExpressionNode2 openParen) {
        // Three steps up from openParen: its op, the group being split, and the container whose
        // list is rebuilt.
        ExpressionNode2 groupNode = openParen.getParent().getParent();
        ExpressionNode2 parentNode = openParen.getParent().getParent().getParent();
        ArrayList<ExpressionNode2> parentNodes = openParen.getParent().getParent().getParent().getChildren();
        ArrayList<ExpressionNode2> children = openParen.getParent().getChildren();

        // Find grouped expression node.
        for (int i = 0; i < parentNodes.size(); i++) {
            if (parentNodes.get(i) == groupNode) {
                parentNodes.remove(i);

                ArrayList<ExpressionNode2> groupChildNodes = new ArrayList<ExpressionNode2>();

                // Open-paren leaf replacing the old group.
                String openSymbol = groupNode.getSymbol().substring(0, groupNode.getSymbol().length() - 2);
                ExpressionNode2 wrapperNode = new ExpressionNode2(parentNode, openSymbol, true, openParen.getPosition() - 2);
                groupChildNodes.add(wrapperNode);

                // Nodes before the open paren move up, nodes after it form the new group.
                for (int j = 0; j < children.size(); j++) {
                    // Nodes before openParen move two levels up into the container; op [1, +,
                    // cos(, 2] inside "sin(x)" gives sin(, 1, +, cos(x)[op[2]].
                    if (children.get(j) != openParen) {
                        children.get(j).setParent(parentNode);
                        children.get(j).setPosition(children.get(j).getPosition() - 2);
                        groupChildNodes.add(children.get(j));
                        continue;
                    }
                    // openParen itself is not kept; its symbol names the new group, and the nodes
                    // after it go under the new op at their old depth.
                    ExpressionNode2 newGroupNode = new ExpressionNode2(parentNode, openParen.getSymbol() + "x)", false, openParen.getPosition() - 2);
                    ExpressionNode2 dummyNode = new ExpressionNode2(newGroupNode, "op", false, openParen.getPosition() - 1);
                    newGroupNode.addChild(dummyNode);
                    for (int k = j + 1; k < children.size(); k++) {
                        children.get(k).setParent(dummyNode);
                        dummyNode.getChildren().add(children.get(k));
                    }
                    groupChildNodes.add(newGroupNode);
                    break;
                }

                // Insert child nodes into parent's expression tree list.
                parentNodes.addAll(i, groupChildNodes);

                return wrapperNode;
            }
        }
        return null;
    }

    /**
     * Re-pairs parentheses after a paren leaf was added or exposed. While the leaf sits in an
     * operand of a "(x)" group, that group is split at it, and the check repeats on the leaf
     * returned. At the first level not inside such a group, wrapParenPair pairs the leaf with a
     * partner beside it. A null from closeGroup or openGroup ends in a NullPointerException on the
     * next call.
     */
    public void pairParens(ExpressionNode2 paren) {
        // Example: a ")" leaf in op [2, ), 3] of "sin(x)" makes closeGroup give sin(x)[op[2]], 3,
        // ) one level up; if that level is not a group operand, wrapParenPair then closes the new
        // ")" against an open-paren leaf to its left.
        if (paren.getParent().getSymbol().equals("op")) {
            String name = paren.getParent().getParent().getSymbol();
            if (name.length() >= 3 && name.substring(name.length() - 3, name.length()).equals("(x)")) {
                pairParens(paren.getSymbol().equals(")")
                        ? closeGroup(paren) : openGroup(paren));
            } else {
                wrapParenPair(paren);
            }
        } else {
            wrapParenPair(paren);
        }
    }

    /**
     * Vibrates for CalculatorHelper.keyVibrationDuration when vibration is enabled; the Vibrator
     * is fetched either way.
     */
    public void vibrateKey() {
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (CalculatorHelper.vibrateEnabled) {
            v.vibrate(CalculatorHelper.keyVibrationDuration);
        }
    }

    /**
     * A key press: the token is applied, then the tree is laid out again so the caret and boxes
     * take their new places.
     */
    public void onButtonPress(String token) {
        insertToken(token);
        scrollToCursor();
    }

    /**
     * Applies one key token at the cursor. Compound keys such as "cbrt", "x2", "x3" and "x10x"
     * call insertToken again for each part, so every part repeats the vibration and blink reset.
     * Structure keys build a container with empty ops, insert it before the cursor with
     * insertNode, then use moveLeft to walk the cursor into its first operand.
     */
    public void insertToken(String token) {

        if (!token.equals("=") && !token.equals("sto")) {
            needsRedraw = true;
        }

        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (CalculatorHelper.vibrateEnabled && !token.equals("clear")) {
            v.vibrate(CalculatorHelper.keyVibrationDuration);
        }

        cursorVisible = CalculatorHelper.blinkColor; // Make cursor visible.
        CalculatorHelper.handler.removeCallbacks(CalculatorHelper.blinkRunnable); // Blink a short time from now.
        CalculatorHelper.handler.postDelayed(CalculatorHelper.blinkRunnable, 1 * 666);

        // Store mode: the next key selects the variable receiving the answer.
        if (CalculatorHelper.storeMode) {
            CalculatorHelper.storeMode = false;

            // Each target answers to a letter key and to one other token, and a match copies
            // DisplayMessageActivity.ans and CalculatorActivity.ansApproximate into the matching
            // fields and shows the message in superText. A second "sto" only leaves store mode,
            // and any other token falls through to be handled as a normal key.
            switch (token) {

                case "sto":
                    return;

                case "!":
                case "A":
                    DisplayMessageActivity.a = DisplayMessageActivity.ans;
                    CalculatorActivity.aApproximate = CalculatorActivity.ansApproximate;
                    CalculatorHelper.superText.setText("Ans -> A");
                    return;

                case "x3":
                case "B":
                    DisplayMessageActivity.b = DisplayMessageActivity.ans;
                    CalculatorActivity.bApproximate = CalculatorActivity.ansApproximate;
                    CalculatorHelper.superText.setText("Ans -> B");
                    return;

                case "(":
                case "X":
                    DisplayMessageActivity.x = DisplayMessageActivity.ans;
                    CalculatorActivity.xApproximate = CalculatorActivity.ansApproximate;
                    CalculatorHelper.superText.setText("Ans -> X");
                    return;

                case ")":
                case "Y":
                    DisplayMessageActivity.y = DisplayMessageActivity.ans;
                    CalculatorActivity.yApproximate = CalculatorActivity.ansApproximate;
                    CalculatorHelper.superText.setText("Ans -> Y");
                    return;
            }
        }

        switch (token) {

            case "sto":
                CalculatorHelper.storeMode = true;
                break;

            // Three empty ops, then insertNode puts the node before the cursor. The first moveLeft
            // enters the last op at its end and the next two step to the end of each earlier op,
            // so the cursor lands in operand 0.
            case "mixedfrac": {
                ExpressionNode2 mixedFracNode = new ExpressionNode2(cursor.getParent(), token, false, cursor.getPosition());
                mixedFracNode.addChild(new ExpressionNode2(mixedFracNode, "op", false, mixedFracNode.getPosition() + 1));
                mixedFracNode.addChild(new ExpressionNode2(mixedFracNode, "op", false, mixedFracNode.getPosition() + 1));
                mixedFracNode.addChild(new ExpressionNode2(mixedFracNode, "op", false, mixedFracNode.getPosition() + 1));

                insertNode(mixedFracNode);

                moveLeft();
                moveLeft();
                moveLeft();
                break;
            }

            // Two moveLeft steps put the cursor in operand 0; cbrt relies on that to type 3 there.
            case "nthroot": {
                ExpressionNode2 nRootNode = new ExpressionNode2(cursor.getParent(), token, false, cursor.getPosition());
                nRootNode.addChild(new ExpressionNode2(nRootNode, "op", false, nRootNode.getPosition() + 1));
                nRootNode.addChild(new ExpressionNode2(nRootNode, "op", false, nRootNode.getPosition() + 1));

                insertNode(nRootNode);

                moveLeft();
                moveLeft();
                break;
            }

            // One empty op; moveLeft steps back into it.
            case "sqrt":
            case "abs": {
                ExpressionNode2 squareRootNode = new ExpressionNode2(cursor.getParent(), token, false, cursor.getPosition());
                squareRootNode.addChild(new ExpressionNode2(squareRootNode, "op", false, squareRootNode.getPosition() + 1));

                insertNode(squareRootNode);

                moveLeft();
                break;
            }

            // After "3" is typed into operand 0, moveRight at the end of that op goes to the start
            // of operand 1, the radicand.
            case "cbrt":
                insertToken("nthroot");
                insertToken("3");

                moveRight();
                break;

            // insertPower leaves the cursor in the exponent, the digit goes there, and moveRight
            // at the end of the exponent's only op exits to just after the pow node.
            case "x2":
                insertToken("^");
                insertToken("2");

                moveRight();
                break;

            case "x3":
                insertToken("^");
                insertToken("3");

                moveRight();
                break;

            // Leaves the cursor in an empty exponent after "*10", waiting for the power.
            case "x10x":
                insertToken("*");
                insertToken("1");
                insertToken("0");
                insertToken("^");
                break;

            // Function keys build a closed group: the symbol gains "(x)", for example "sin(x)",
            // with one empty op, and moveLeft puts the cursor inside it.
            case "sin":
            case "cos":
            case "tan":
            case "asin":
            case "acos":
            case "atan":
            case "log":
            case "log10": {
                ExpressionNode2 groupNode = new ExpressionNode2(cursor.getParent(), token + "(x)", false, cursor.getPosition());
                groupNode.addChild(new ExpressionNode2(groupNode, "op", false, groupNode.getPosition() + 1));
                insertNode(groupNode);

                moveLeft();
                break;
            }

            // Plain parentheses are the group named "(x)"; its open text is "(", since
            // appendExpression strips the last two characters.
            case "()": {
                ExpressionNode2 groupNode = new ExpressionNode2(cursor.getParent(), "(x)", false, cursor.getPosition());
                groupNode.addChild(new ExpressionNode2(groupNode, "op", false, groupNode.getPosition() + 1));
                insertNode(groupNode);

                moveLeft();
                break;
            }

            // Open-paren keys. Inside a group operand the group is split at the cursor; otherwise
            // the nodes from the cursor up to the next ")" in the same list become a group;
            // failing that, a bare open-paren leaf is left before the cursor for a later ")" to
            // pair with.
            case "(":
            case "sin(":
            case "cos(":
            case "tan(":
            case "asin(":
            case "acos(":
            case "atan(":
            case "log(":
            case "log10(":
            case "sinh(":
            case "cosh(":
            case "tanh(": {
                ArrayList<ExpressionNode2> childList = cursor.getParent().getChildren();

                if (cursor.getParent().getSymbol().equals("op")) {
                    String nextGroup = cursor.getParent().getParent().getSymbol();
                    if (nextGroup.length() >= 3 && nextGroup.substring(nextGroup.length() - 3, nextGroup.length()).equals("(x)")) {
                        // Cursor is inside a function group: split the group at the cursor.
                        ExpressionNode2 parentNode = cursor.getParent().getParent();
                        ExpressionNode2 grandparentNode = cursor.getParent().getParent().getParent();
                        ArrayList<ExpressionNode2> parentList = cursor.getParent().getParent().getParent().getChildren();
                        ArrayList<ExpressionNode2> removeList = cursor.getParent().getChildren();

                        for (int i = 0; i < parentList.size(); i++) {
                            if (parentList.get(i) == parentNode) {
                                parentList.remove(i);

                                ArrayList<ExpressionNode2> childNodes = new ArrayList<ExpressionNode2>();

                                // The old group turns into its open-paren leaf, for example
                                // "log(x)" into "log(", and the nodes before the cursor move up
                                // two levels beside it.
                                String groupSymbol = parentNode.getSymbol().substring(0, parentNode.getSymbol().length() - 2);
                                ExpressionNode2 leftParenNode = new ExpressionNode2(grandparentNode, groupSymbol, true, cursor.getPosition() - 2);
                                childNodes.add(leftParenNode);

                                for (int j = 0; j < removeList.size(); j++) {
                                    if (removeList.get(j) != cursor) {
                                        removeList.get(j).setParent(grandparentNode);
                                        removeList.get(j).setPosition(removeList.get(j).getPosition() - 2);
                                        childNodes.add(removeList.get(j));
                                        continue;
                                    }
                                    // The new group is named after the typed token, so "(" gives
                                    // "(x)", and takes the cursor and every node after it, leaving
                                    // the caret at its start.
                                    ExpressionNode2 groupNode2 = new ExpressionNode2(grandparentNode, token + "x)", false, cursor.getPosition() - 2);
                                    ExpressionNode2 dummyNode2 = new ExpressionNode2(groupNode2, "op", false, cursor.getPosition() - 1);
                                    cursor.setParent(dummyNode2);
                                    groupNode2.addChild(dummyNode2);
                                    dummyNode2.getChildren().add(cursor);

                                    for (int m = j + 1; m < removeList.size(); m++) {
                                        removeList.get(m).setParent(dummyNode2);
                                        dummyNode2.getChildren().add(removeList.get(m));
                                    }

                                    childNodes.add(groupNode2);
                                    break;
                                }

                                parentList.addAll(i, childNodes);
                                // The leaf left behind may now pair with a ")" further out, or
                                // split an enclosing group in turn.
                                pairParens(leftParenNode);
                                break;
                            }
                        }
                        break;
                    }
                }

                // Close the group with the first following close paren.
                boolean groupClosed = false;
                for (int i = 0; i < childList.size(); i++) {
                    if (childList.get(i) == cursor) {
                        for (int k = i; k < childList.size(); k++) {
                            if (childList.get(k).getSymbol().equals(")")) {
                                groupClosed = true;
                                String symbol = token + "x)";
                                ExpressionNode2 groupNode = new ExpressionNode2(cursor.getParent(), symbol, false, cursor.getPosition());
                                ArrayList<ExpressionNode2> groupChildren = new ArrayList<ExpressionNode2>();

                                groupChildren.add(new ExpressionNode2(groupNode, "op", false, cursor.getPosition() + 1));

                                // Moves the nodes from the cursor up to, but not including, the
                                // ")" into the new op; for [cursor, 2, +, 3, ), 4] and "(" the
                                // list becomes [(x)[op[cursor, 2, +, 3]], 4], with the ")" removed
                                // next.
                                for (int j = 0; j < k - i; j++) {
                                    ExpressionNode2 node = childList.remove(i);
                                    node.setPosition(groupChildren.get(0).getPosition() + 1);
                                    node.setParent(groupChildren.get(0));
                                    groupChildren.get(0).getChildren().add(node);
                                }

                                childList.remove(i);
                                groupNode.setChildren(groupChildren);
                                childList.add(i, groupNode);
                                break;
                            }
                        }
                        break;
                    }
                }

                // No ")" to the right: the bare open-paren leaf is kept before the cursor.
                if (!groupClosed) {
                    ExpressionNode2 leaf = new ExpressionNode2(cursor.getParent(), token, true, cursor.getPosition());

                    for (int i = 0; i < childList.size(); i++) {
                        if (childList.get(i) == cursor) {
                            childList.add(i, leaf);
                            break;
                        }
                    }
                }
                break;
            }

            // Close-paren key. Inside a group operand the group is closed at the cursor; otherwise
            // the nodes back to the nearest open-paren leaf become a group; failing that, a bare
            // ")" leaf is inserted.
            case ")": {
                ArrayList<ExpressionNode2> childList = cursor.getParent().getChildren();

                if (cursor.getParent().getSymbol().equals("op")) {
                    String fName = cursor.getParent().getParent().getSymbol();
                    if (fName.length() >= 3 && fName.substring(fName.length() - 3, fName.length()).equals("(x)")) {
                        // Cursor is inside a function group: close the group at the cursor.
                        ExpressionNode2 parentNode = cursor.getParent().getParent();
                        ExpressionNode2 grandparentNode = cursor.getParent().getParent().getParent();
                        ArrayList<ExpressionNode2> parentNodes = cursor.getParent().getParent().getParent().getChildren();
                        ArrayList<ExpressionNode2> children = cursor.getParent().getChildren();

                        for (int i = 0; i < parentNodes.size(); i++) {
                            if (parentNodes.get(i) == parentNode) {
                                parentNodes.remove(i);

                                ArrayList<ExpressionNode2> childNodes = new ArrayList<ExpressionNode2>();

                                // A copy of the group keeps the nodes before the cursor; the
                                // cursor, the nodes after it and a new ")" leaf follow it in the
                                // container, two levels shallower. For op [1, +, cursor, 2] in
                                // "sin(x)" the container gets sin(x)[op[1, +]], cursor, 2, ).
                                ExpressionNode2 groupNode = new ExpressionNode2(grandparentNode, parentNode.getSymbol(), false, cursor.getPosition() - 2);
                                ExpressionNode2 orphanNode = new ExpressionNode2(groupNode, "op", false, cursor.getPosition() - 1);
                                cursor.setParent(grandparentNode);
                                cursor.setPosition(cursor.getPosition() - 2);
                                groupNode.addChild(orphanNode);

                                for (int j = 0; j < children.size(); j++) {
                                    if (children.get(j) != cursor) {
                                        children.get(j).setParent(orphanNode);
                                        orphanNode.getChildren().add(children.get(j));
                                        continue;
                                    }
                                    childNodes.add(groupNode);
                                    childNodes.add(cursor);
                                    for (int m = j + 1; m < children.size(); m++) {
                                        children.get(m).setParent(grandparentNode);
                                        children.get(m).setPosition(children.get(m).getPosition() - 2);
                                        childNodes.add(children.get(m));
                                    }
                                    break;
                                }

                                ExpressionNode2 closeParen = new ExpressionNode2(grandparentNode, ")", true, cursor.getPosition());
                                childNodes.add(closeParen);
                                parentNodes.addAll(i, childNodes);
                                // The leftover ")" may match an open-paren leaf further out.
                                pairParens(closeParen);
                                break;
                            }
                        }
                        break;
                    }
                }

                // Close the nearest preceding open paren.
                boolean closeCurrentGroup = false;
                for (int i = 0; i < childList.size(); i++) {
                    if (childList.get(i) == cursor) {
                        // k starts at the cursor's own index; the symbol "cursor" does not end in
                        // "(", so the match is always found to its left.
                        for (int k = i; k >= 0; k--) {
                            String openSymbol = childList.get(k).getSymbol();
                            if (openSymbol.charAt(openSymbol.length() - 1) == '(') {
                                closeCurrentGroup = true;

                                String groupSymbol = openSymbol + "x)";
                                ExpressionNode2 groupNode = new ExpressionNode2(cursor.getParent(), groupSymbol, false, cursor.getPosition());
                                ArrayList<ExpressionNode2> groupChildren = new ArrayList<ExpressionNode2>();

                                groupChildren.add(new ExpressionNode2(groupNode, "op", false, cursor.getPosition() + 1));

                                // Moves the nodes strictly between the open paren and the cursor:
                                // for [(, 2, +, 3, cursor] that is 3 nodes, giving [(x)[op[2, +,
                                // 3]], cursor].
                                for (int j = 0; j < i - k - 1; j++) {
                                    ExpressionNode2 node = childList.remove(k + 1);
                                    node.setPosition(groupChildren.get(0).getPosition() + 1);
                                    node.setParent(groupChildren.get(0));
                                    groupChildren.get(0).getChildren().add(node);
                                }

                                // The open-paren leaf is replaced by the group at its index, and
                                // the cursor stays right after the group.
                                childList.remove(k);
                                groupNode.setChildren(groupChildren);
                                childList.add(k, groupNode);
                                break;
                            }
                        }
                        break;
                    }
                }

                // No open paren to the left: a bare ")" leaf goes before the cursor.
                if (!closeCurrentGroup) {
                    ExpressionNode2 leaf = new ExpressionNode2(cursor.getParent(), token, true, cursor.getPosition());

                    for (int i = 0; i < childList.size(); i++) {
                        if (childList.get(i) == cursor) {
                            childList.add(i, leaf);
                            break;
                        }
                    }
                }
                break;
            }

            // Inserts an empty fraction before the cursor and enters its numerator, then pulls the
            // operand just left of it into the numerator, so typing 3 and then the fraction key
            // makes 3 the numerator.
            case "frac(a)(b)": {
                ArrayList<ExpressionNode2> parentNodes = cursor.getParent().getChildren();
                ExpressionNode2 fracNode;

                fracNode = new ExpressionNode2(cursor.getParent(), token, false, cursor.getPosition());
                fracNode.getChildren().add(new ExpressionNode2(fracNode, "op", false, cursor.getPosition() + 1));
                fracNode.getChildren().add(new ExpressionNode2(fracNode, "op", false, cursor.getPosition() + 1));

                for (int i = 0; i < parentNodes.size(); i++) {
                    if (parentNodes.get(i) == cursor) {
                        parentNodes.add(i, fracNode);
                        // enterNodeStart takes the cursor out of this list, so the fraction is now
                        // at index i and the candidate operand ends at i - 1.
                        enterNodeStart(fracNode.getChildren().get(0));

                        // Pull the operand before the fraction into its numerator.
                        if (i > 0) {
                            int itr = i - 1;
                            // pow nodes to the left are skipped so the operand under them moves
                            // with its exponents; for [2, pow] itr ends at the 2.
                            while (itr >= 0 && parentNodes.get(itr).getSymbol().equals("pow")) {
                                itr--;
                            }
                            // A negative index means everything to the left was pow; step back to
                            // index 0.
                            itr = (itr < 0) ? itr + 1 : itr;

                            String operandSymbol = parentNodes.get(itr).getSymbol();

                            boolean complete = operandSymbol.length() >= 3 && operandSymbol.substring(operandSymbol.length() - 3, operandSymbol.length()).equals("(x)");

                            // Include the whole number, with its decimal part.
                            if (isDigit(operandSymbol)) {
                                // Walks left over a digit run and, when a "." sits just before it,
                                // over the whole-number digits too. For [1, 2, ., 5] the scan
                                // stops at index 0, so 12.5 is pulled in whole; for [+, ., 5] it
                                // stops on "." and pulls .5.
                                while (itr >= 0 && isDigit(parentNodes.get(itr).getSymbol())) {
                                    itr--;
                                }
                                itr = (itr < 0) ? itr + 1 : itr;

                                if (parentNodes.get(itr).getSymbol().equals(".")) {
                                    if (itr > 0) {
                                        itr = itr - 1;

                                        while (itr >= 0 && isDigit(parentNodes.get(itr).getSymbol())) {
                                            itr--;
                                        }
                                        itr = (itr < 0) ? itr + 1 : itr;

                                        if (!isDigit(parentNodes.get(itr).getSymbol())) {
                                            itr++;
                                        }
                                    }
                                } else if (!isDigit(parentNodes.get(itr).getSymbol())) {
                                    // Stopped on a non-digit: step back onto the first digit of
                                    // the run.
                                    itr++;
                                }
                                complete = true;
                            }

                            // Only a complete operand is pulled in; after an operator such as "+",
                            // the numerator stays empty. operandSymbol is the symbol found before
                            // the digit scan.
                            if (complete
                                    || isVariable(operandSymbol)
                                    || operandSymbol.equals("sqrt")
                                    || operandSymbol.equals("nthroot")
                                    || operandSymbol.equals("e")
                                    || operandSymbol.equals("pi")
                                    || operandSymbol.equals("abs")
                                    || operandSymbol.equals("pow")) {
                                // Moves nodes i - 1 down to itr, each to the front of the
                                // numerator. The cursor was put first there, so the pulled nodes
                                // end up before it in their old order: [1, 2, ., 5] yields
                                // numerator [1, 2, ., 5, cursor].
                                int move = 0;

                                for (int j = i - 1; j >= itr; j--) {
                                    parentNodes.get(i - 1 - move).setParent(fracNode.getChildren().get(0));
                                    fracNode.getChildren().get(0).getChildren().add(0, parentNodes.get(i - 1 - move));
                                    parentNodes.remove(i - 1 - move);

                                    move++;
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }

            // Arrow keys only move the cursor; onButtonPress lays the tree out afterwards.
            case "up":
                moveUp();
                break;

            case "left":
                moveLeft();
                break;

            case "down":
                moveDown();
                break;

            case "right":
                moveRight();
                break;

            case "=":
                evaluate();
                break;

            case "delete":
                deleteBackward();
                break;

            case "clear":
                clearAll();
                break;

            case "^":
                insertPower();
                break;

            default: {
                // Digits, operators and constants are inserted as leaves.
                ArrayList<ExpressionNode2> childList = cursor.getParent().getChildren();
                // The leaf goes just before the cursor at its depth, so the caret stays after what
                // was typed.
                ExpressionNode2 leaf = new ExpressionNode2(cursor.getParent(), token, true, cursor.getPosition());

                for (int i = 0; i < childList.size(); i++) {
                    if (childList.get(i) == cursor) {
                        childList.add(i, leaf);
                        break;
                    }
                }
                break;
            }
        }
    }

    public void navigateUp() {
        moveUp();
    }

    public void navigateDown() {
        moveDown();
    }

    /**
     * Up prefers the nodes beside the cursor: an nthroot or pow just right of it is entered at the
     * start of its first operand, and a pow just left of it at the end of its exponent. Otherwise,
     * from inside an op, moveUpOut climbs the containers; from root nothing moves.
     */
    private void moveUp() {
        ExpressionNode2 siblingNode = cursor.nextSibling();
        if (siblingNode != null && (siblingNode.isSymbol("nthroot") || siblingNode.isSymbol("pow"))) {
            enterNodeStart(siblingNode.getChildren().get(0));
            scrollToCursor();
        } else {
            siblingNode = cursor.previousSibling();
            if (siblingNode != null && siblingNode.isSymbol("pow")) {
                enterNodeEnd(siblingNode.getChildren().get(0));
                scrollToCursor();
            } else {
                ExpressionNode2 opNode = cursor.getParent();
                String symbol = opNode.getSymbol();
                if (symbol.equals("op")) {
                    moveUpOut(opNode, opNode.getParent());
                }
            }
        }
    }

    /**
     * Down has no neighbour shortcut: from inside an op moveDownOut climbs the containers, and
     * from root nothing moves.
     */
    private void moveDown() {
        ExpressionNode2 opNode = cursor.getParent();
        String symbol = opNode.getSymbol();
        if (symbol.equals("op")) {
            moveDownOut(opNode, opNode.getParent());
        }
    }

    /**
     * Puts the cursor at the boundary in node's subtree closest to the caret's last drawn spot, as
     * scored by scanNearest from each child. With nothing found, the cursor goes to the start of
     * node; otherwise side 1 places it before the winner, 0 after it, and 2 inside the winner, a
     * child with no children of its own.
     */
    private void placeCursorNearest(ExpressionNode2 node) {
        closestNode = null;
        // The statics are reset before each search because scanNearest only ever lowers
        // minDistance.
        closestSide = 1;
        minDistance = 1234567890;

        for (ExpressionNode2 child : node.getChildren()) {
            scanNearest(child);
        }
        if (closestNode == null) {
            enterNodeStart(node);
        } else {
            if (closestSide == 1) {
                moveCursorBefore(closestNode);
            } else if (closestSide == 0) {
                moveCursorAfter(closestNode);
            } else if (closestSide == 2) {
                enterNodeStart(closestNode);
            }
        }
    }

    /**
     * Scores a node's left and right edges by Manhattan distance from cursorBounds' top-left, with
     * the edge's y shifted so the caret's baseline would meet the node's. Strict < keeps the first
     * of equal scores, so a tie between edges favours the left one. Caret at (100, 20), left edge
     * at x 90 with top 14 and baselines 6 and 0: |100 - 90| + |20 - 20| = 10.
     */
    private void scanNearest(ExpressionNode2 node) {
        Rect r = nodeBounds.get(node);
        int childY = (r.top + node.getBaseline()) - cursor.getBaseline();
        int childX = r.left;
        int currentDistance = Math.abs(CalculatorHelper.cursorBounds.left - (childX)) + Math.abs((childY) - CalculatorHelper.cursorBounds.top);

        if (currentDistance < minDistance) {
            closestSide = 1;
            minDistance = currentDistance;
            closestNode = node;
        }
        childX = r.right;
        currentDistance = Math.abs(CalculatorHelper.cursorBounds.left - (childX)) + Math.abs((childY) - CalculatorHelper.cursorBounds.top);

        if (currentDistance < minDistance) {
            closestSide = 0;
            minDistance = currentDistance;
            closestNode = node;
        }

        // For containers, each child with no children of its own, such as an empty operand, is
        // scored as a place to enter, and each non-empty child's members are scanned in turn.
        if (node.isLeaf() == false) {
            for (ExpressionNode2 child : node.getChildren()) {
                if (child.getChildren().isEmpty()) {
                    Rect s = nodeBounds.get(child);
                    childY = (s.top + child.getBaseline()) - cursor.getBaseline();
                    childX = s.left;
                    currentDistance = Math.abs(CalculatorHelper.cursorBounds.left - (childX)) + Math.abs((childY) - CalculatorHelper.cursorBounds.top);

                    if (currentDistance < minDistance) {
                        closestSide = 2;
                        minDistance = currentDistance;
                        closestNode = child;
                    }
                } else {
                    for (ExpressionNode2 grandChild : child.getChildren()) {
                        scanNearest(grandChild);
                    }
                }
            }
        }
    }

    /**
     * operand is the one the cursor is leaving, and parentNode is its container. Down goes from
     * numerator to denominator: children 0 to 1 of "frac(a)(b)", and 1 to 2 of "mixedfrac". From
     * an index or exponent, the caret's side of the box midpoint picks the exit. Ops and function
     * groups pass the search upward, and any other container ends it without moving.
     */
    private void moveDownOut(ExpressionNode2 operand, ExpressionNode2 parentNode) {
        if (parentNode.getSymbol().equals("frac(a)(b)")) {
            if (operand == parentNode.getChildren().get(0)) {
                placeCursorNearest(parentNode.getChildren().get(1));
                scrollToCursor();
            } else {
                moveDownOut(parentNode, parentNode.getParent());
            }
        } else if (parentNode.getSymbol().equals("mixedfrac")) {
            if (operand == parentNode.getChildren().get(1)) {
                placeCursorNearest(parentNode.getChildren().get(2));
                scrollToCursor();
            } else {
                moveDownOut(parentNode, parentNode.getParent());
            }
        } else if (parentNode.getSymbol().equals("nthroot")) {
            if (operand == parentNode.getChildren().get(0)) {
                // Walks the map to find the operand's rectangle; if it is absent no move happens,
                // though scrollToCursor still runs.
                for (Map.Entry<ExpressionNode2, Rect> entry : nodeBounds.entrySet()) {
                    ExpressionNode2 key = entry.getKey();
                    Rect r = entry.getValue();
                    if (key != operand) {
                        continue;
                    }
                    // The caret line is drawn at cursorBounds.left + 2, so that point is compared
                    // with the index box midpoint: the left half exits before the whole root, the
                    // right half goes to the start of the radicand. With the box from 100 to 140,
                    // a caret at 116 gives 118 < 120 and exits before it.
                    if (CalculatorHelper.cursorBounds.left + 2 < (r.left + r.right) / 2) {
                        moveCursorBefore(parentNode);
                    } else {
                        enterNodeStart(parentNode.getChild(1));
                    }
                    break;
                }
                scrollToCursor();
                return;
            }
            moveDownOut(parentNode, parentNode.getParent());
        } else if (parentNode.getSymbol().equals("pow")) {
            // Same midpoint rule for an exponent: the left half exits before the pow node, the
            // right half after it.
            for (Map.Entry<ExpressionNode2, Rect> entry : nodeBounds.entrySet()) {
                ExpressionNode2 key = entry.getKey();
                Rect r = entry.getValue();
                if (key != operand) {
                    continue;
                }
                if (CalculatorHelper.cursorBounds.left + 2 < (r.left + r.right) / 2) {
                    moveCursorBefore(parentNode);
                } else {
                    moveCursorAfter(parentNode);
                }
                break;
            }

            scrollToCursor();
        } else {
            // ops and function containers pass the search upward; any other symbol, such as root,
            // ends it without moving.
            String symbolName = parentNode.getSymbol();
            if (symbolName.equals("op")) {
                moveDownOut(parentNode, parentNode.getParent());
            } else if (isFunctionToken(symbolName)) {
                moveDownOut(parentNode, parentNode.getParent());
            }
        }
    }

    /**
     * Up moves from child 1 to child 0 of "frac(a)(b)", from child 2 to child 1 of "mixedfrac",
     * and from an nthroot's radicand to the end of its index. Other cases climb through ops and
     * function containers until one of these matches or another container ends the search without
     * moving.
     */
    private void moveUpOut(ExpressionNode2 operand, ExpressionNode2 parentNode) {
        if (parentNode.getSymbol().equals("frac(a)(b)")) {
            if (operand == parentNode.getChildren().get(1)) {
                placeCursorNearest(parentNode.getChildren().get(0));
                scrollToCursor();
            } else {
                moveUpOut(parentNode, parentNode.getParent());
            }
        } else if (parentNode.getSymbol().equals("mixedfrac")) {
            if (operand == parentNode.getChildren().get(2)) {
                placeCursorNearest(parentNode.getChildren().get(1));
                scrollToCursor();
            } else {
                moveUpOut(parentNode, parentNode.getParent());
            }
        } else if (parentNode.getSymbol().equals("nthroot")) {
            if (operand == parentNode.getChildren().get(1)) {
                enterNodeEnd(parentNode.getChildren().get(0));
                scrollToCursor();
            } else {
                moveUpOut(parentNode, parentNode.getParent());
            }
        } else {
            String symbolName = parentNode.getSymbol();
            if (symbolName.equals("op")) {
                moveUpOut(parentNode, parentNode.getParent());
            } else if (isFunctionToken(symbolName)) {
                moveUpOut(parentNode, parentNode.getParent());
            }
        }
    }

    /**
     * True for any "(x)"-suffixed group and for sqrt, abs and pow, the containers that vertical
     * moves climb through.
     */
    boolean isFunctionToken(String symbolName) {
        return (symbolName.length() >= 3 && symbolName.substring(symbolName.length() - 3, symbolName.length()).equals("(x)")) || symbolName.equals("sqrt") || symbolName.equals("abs") || symbolName.equals("pow");
    }

    /**
     * pow is built detached; insertNode gives it the cursor's parent and depth, and only then is
     * its op created, so the op's position follows the pow's real depth. The cursor then enters
     * the empty exponent; the base is whatever precedes the pow node in the list.
     */
    private void insertPower() {
        ExpressionNode2 powerNode;

        powerNode = new ExpressionNode2(null, "pow", false, -1);

        insertNode(powerNode);
        powerNode.getChildren().add(new ExpressionNode2(powerNode, "op", false, powerNode.getPosition() + 1));
        enterNodeStart(powerNode.getChildren().get(0));
    }

    /**
     * Places insertedNode immediately before the cursor in the cursor's list, at the cursor's
     * depth; the cursor stays to its right.
     */
    private void insertNode(ExpressionNode2 insertedNode) {
        insertedNode.setParent(cursor.getParent());
        insertedNode.setPosition(cursor.getPosition());
        ArrayList<ExpressionNode2> childList = cursor.getParent().getChildren();

        for (int i = 0; i < childList.size(); i++) {
            if (childList.get(i) == cursor) {
                childList.add(i, insertedNode);
                break;
            }
        }
    }

    /**
     * Single-character symbols only, so multi-character symbols never match; Character.isDigit
     * also accepts non-ASCII digits.
     */
    public boolean isDigit(String symbol) {
        return symbol.length() == 1 && Character.isDigit(symbol.charAt(0));
    }

    /**
     * Variable names the fraction key may pull into a numerator.
     */
    public boolean isVariable(String symbol) {
        return symbol.equals("Ans") || symbol.equals("A") || symbol.equals("B") || symbol.equals("X") || symbol.equals("Y");
    }

    /**
     * Moves the cursor to index 0 of node's children at depth node + 1. The break right after
     * remove stops the for-each loop before it touches the modified list, which would throw
     * ConcurrentModificationException.
     */
    private void enterNodeStart(ExpressionNode2 node) {
        for (ExpressionNode2 scanParent : cursor.getParent().getChildren()) {
            if (scanParent == cursor) {
                cursor.getParent().getChildren().remove(scanParent);
                break;
            }
        }
        node.getChildren().add(0, cursor);
        cursor.setParent(node);
        cursor.setPosition(node.getPosition() + 1);
    }

    /**
     * Same as enterNodeStart, but the cursor is appended at the end of node.
     */
    private void enterNodeEnd(ExpressionNode2 node) {
        for (ExpressionNode2 scanParent : cursor.getParent().getChildren()) {
            if (scanParent == cursor) {
                cursor.getParent().getChildren().remove(scanParent);
                break;
            }
        }
        node.getChildren().add(cursor);
        cursor.setParent(node);
        cursor.setPosition(node.getPosition() + 1);
    }

    private void clearAll() {
        // Clearing also removes the cursor, so it is added back below.
        rootNode.getChildren().clear();
        rootNode.getChildren().size();

        // Root now holds only the cursor, at position 1, and pan and zoom return to their starting
        // values.
        cursor.setPosition(1);
        cursor.setParent(rootNode);
        rootNode.addChild(cursor);

        rootNode.getChildren().size();

        offsetX = 0;
        offsetY = 0;
        // initialScale holds the drawing scale set in initialize.
        scale = CalculatorHelper.initialScale;
    }

    /**
     * Pairs a paren leaf with a partner in its own list. An open leaf (symbol ending in "(") scans
     * right for the first ")"; a ")" scans left for the nearest open leaf. The nodes between
     * become the op of a group named open symbol + "x)", which replaces the pair; with no partner
     * nothing changes.
     */
    private void wrapParenPair(ExpressionNode2 paren) {
        ArrayList<ExpressionNode2> childList = paren.getParent().getChildren();
        String symbol = paren.getSymbol();

        if (symbol.charAt(symbol.length() - 1) == '(') {
            // Wrap everything up to the next close paren into a group.
            for (int i = 0; i < childList.size(); i++) {
                if (childList.get(i) == paren) {
                    for (int k = i; k < childList.size(); k++) {
                        if (childList.get(k).getSymbol().equals(")")) {
                            String groupSymbol = paren.getSymbol() + "x)";
                            ExpressionNode2 groupNode = new ExpressionNode2(paren.getParent(), groupSymbol, false, paren.getPosition());
                            ArrayList<ExpressionNode2> groupChildren = new ArrayList<ExpressionNode2>();

                            groupChildren.add(new ExpressionNode2(groupNode, "op", false, paren.getPosition() + 1));

                            // Moves the open leaf and the nodes up to the ")" into the op; the ")"
                            // is then removed from the list and the open leaf from the op. For
                            // [sin(, 2, ), 3] the result is [sin(x)[op[2]], 3].
                            for (int j = 0; j < k - i; j++) {
                                ExpressionNode2 node = childList.remove(i);
                                node.setPosition(groupChildren.get(0).getPosition() + 1);
                                node.setParent(groupChildren.get(0));
                                groupChildren.get(0).getChildren().add(node);
                            }

                            childList.remove(i);
                            // Drop the open paren itself from the group contents.
                            groupChildren.get(0).getChildren().remove(0);

                            groupNode.setChildren(groupChildren);

                            childList.add(i, groupNode);
                            return;
                        }
                    }
                    return;
                }
            }
            return;
        }

        if (paren.getSymbol().equals(")")) {
            // Wrap everything back to the preceding open paren into a group.
            for (int i = 0; i < childList.size(); i++) {
                if (childList.get(i) == paren) {
                    // k starts on the ")" itself, which does not end in "(", so the match is
                    // always found to its left.
                    for (int k = i; k >= 0; k--) {
                        String symbol2 = childList.get(k).getSymbol();
                        if (symbol2.charAt(symbol2.length() - 1) == '(') {
                            String groupSymbol = childList.get(k).getSymbol() + "x)";
                            ExpressionNode2 groupNode = new ExpressionNode2(paren.getParent(), groupSymbol, false, paren.getPosition());
                            ArrayList<ExpressionNode2> groupChildren = new ArrayList<ExpressionNode2>();

                            groupChildren.add(new ExpressionNode2(groupNode, "op", false, paren.getPosition() + 1));

                            // Only nodes strictly between the pair move: for [(, 2, ), 5] that is
                            // one node, giving [(x)[op[2]], 5] once the open leaf is replaced and
                            // the ")" removed.
                            for (int j = 0; j < i - k - 1; j++) {
                                ExpressionNode2 node = childList.remove(k + 1);
                                node.setPosition(groupChildren.get(0).getPosition() + 1);
                                node.setParent(groupChildren.get(0));
                                groupChildren.get(0).getChildren().add(node);
                            }

                            childList.remove(k);

                            groupNode.setChildren(groupChildren);

                            childList.add(k, groupNode);
                            // The ")" is removed by object after the list has shifted, so its
                            // index is not needed.
                            childList.remove(paren);
                            return;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Puts the given nodes right after the cursor, in order, with the cursor's parent and depth,
     * so the cursor ends up before them.
     */
    private void insertNodes(ArrayList<ExpressionNode2> childNodes) {
        ArrayList<ExpressionNode2> parentNodes = cursor.getParent().getChildren();

        for (ExpressionNode2 node : childNodes) {
            node.setParent(cursor.getParent());
            node.setPosition(cursor.getPosition());
        }

        for (int i = 0; i < parentNodes.size(); i++) {
            if (parentNodes.get(i) == cursor) {
                parentNodes.addAll(i + 1, childNodes);
                break;
            }
        }
    }

    /**
     * Rebuilds parentNode's list, matching open-paren leaves with ")" leaves through a stack so
     * inner pairs close first. Each matched pair becomes a group named open symbol + "x)" holding
     * the nodes between; a ")" with no open partner stays a leaf, as does any open leaf never
     * closed. [(, 1, sin(, 2, ), )] becomes [(x)[op[1, sin(x)[op[2]]]]].
     */
    private void wrapGroups(ExpressionNode2 parentNode) {
        String nodeLabel;
        LinkedList<ExpressionNode2> localChildNodes = new LinkedList<ExpressionNode2>(parentNode.getChildren());

        LinkedList<ExpressionNode2> resultNodes = new LinkedList<ExpressionNode2>();

        Stack<ExpressionNode2> groupings = new Stack<ExpressionNode2>();
        ListIterator<ExpressionNode2> listItr = localChildNodes.listIterator();

        ExpressionNode2 childNode;
        while (listItr.hasNext()) {
            childNode = listItr.next();
            nodeLabel = childNode.getSymbol();
            if (nodeLabel.charAt(nodeLabel.length() - 1) == '(') {
                groupings.push(childNode);
                resultNodes.add(childNode);
            } else if (nodeLabel.equals(")")) {
                if (groupings.isEmpty()) {
                    resultNodes.add(childNode);
                } else {
                    LinkedList<ExpressionNode2> grandChildNodes = new LinkedList<ExpressionNode2>();
                    // Pops back to the matching open leaf; everything after it, including groups
                    // formed earlier, becomes the group's contents.
                    while (resultNodes.getLast() != groupings.peek()) {
                        grandChildNodes.addFirst(resultNodes.removeLast());
                    }
                    // Remove left paren.
                    resultNodes.removeLast();

                    String groupSymbol = groupings.peek().getSymbol();
                    groupSymbol += "x)";

                    groupings.pop();
                    // The group sits at parentNode's position + 1, its op at + 2 and the moved
                    // nodes at + 3.
                    ExpressionNode2 groupNode = new ExpressionNode2(parentNode, groupSymbol, false, parentNode.getPosition() + 1);
                    ExpressionNode2 dummy = new ExpressionNode2(groupNode, "op", false, groupNode.getPosition() + 1);

                    groupNode.addChild(dummy);

                    for (ExpressionNode2 grandChild : grandChildNodes) {
                        grandChild.setParent(groupNode.getChildren().get(0));
                        grandChild.setPosition(groupNode.getChildren().get(0).getPosition() + 1);
                    }
                    groupNode.getChildren().get(0).setChildren(new ArrayList<ExpressionNode2>(grandChildNodes));

                    resultNodes.addLast(groupNode);
                }
            } else {
                resultNodes.add(childNode);
            }
        }

        parentNode.setChildren(new ArrayList<ExpressionNode2>(resultNodes));
    }

    /**
     * Deletes one step left of the cursor. A leaf there is removed; any other container there
     * except a "(x)" group is entered from its end by moveLeft instead, so the next press deletes
     * inside it. A group there is opened up, and a cursor at the start of an op or of root takes
     * the branches below.
     */
    public void deleteBackward() {
        ArrayList<ExpressionNode2> childList = cursor.getParent().getChildren();

        for (int i = 0; i < childList.size(); i++) {
            if (childList.get(i) != cursor) {
                continue;
            }
            // If the node before the cursor is a leaf, erase it.
            if (i > 0 && childList.get(i - 1).isLeaf()) {
                childList.remove(i - 1);
            } else {
                if (i > 0 && !childList.get(i - 1).isLeaf()) {
                    String symbol = childList.get(i - 1).getSymbol();
                    if (symbol.length() < ("(x)").length() || !symbol.substring(symbol.length() - ("(x)").length(), symbol.length()).equals("(x)")) {
                        moveLeft();
                        return;
                    }
                    // Unwrap the function group into its open paren token and contents.
                    ArrayList<ExpressionNode2> grandchildList = childList.get(i - 1).getChildren().get(0).getChildren();
                    childList.remove(i - 1);

                    for (ExpressionNode2 node : grandchildList) {
                        node.setParent(cursor.getParent());
                        // The unwrapped tokens take the cursor's parent and depth.
                        node.setPosition(cursor.getPosition());
                    }
                    childList.addAll(i - 1, grandchildList);

                    ExpressionNode2 openParen = new ExpressionNode2(cursor.getParent(), symbol.substring(0, symbol.length() - 2), true, cursor.getPosition());
                    i--;
                    childList.add(i, openParen);

                    pairParens(openParen);
                    return;
                }

                // Cursor first in an op. In operand 0 the container dissolves and the cursor takes
                // its place in the outer list; in a later operand, moveLeft steps to the end of
                // the previous one.
                if (i == 0 && cursor.getParent().getSymbol().equals("op")) {
                    ExpressionNode2 parentNode = cursor.getParent();
                    ExpressionNode2 groupNode = parentNode.getParent();
                    ArrayList<ExpressionNode2> groupChildren = groupNode.getChildren();
                    for (int k = 0; k < groupChildren.size(); k++) {
                        if (groupChildren.get(k) == parentNode) {
                            if (k == 0) {
                                // Cursor at the start of the first operand: dissolve the group.
                                ArrayList<ExpressionNode2> parentNodes = groupNode.getParent().getChildren();
                                for (int j = 0; j < parentNodes.size(); j++) {
                                    if (parentNodes.get(j) == groupNode) {
                                        // The cursor is removed from the op and inserted in front
                                        // of the container, which is then removed at j + 1, its
                                        // index after that insertion.
                                        childList.remove(i);
                                        parentNodes.add(j, cursor);
                                        cursor.setParent(groupNode.getParent());
                                        cursor.setPosition(groupNode.getPosition());

                                        parentNodes.remove(j + 1);

                                        String symbolName = groupNode.getSymbol();

                                        // A group's contents come back followed by a bare ")",
                                        // which pairParens pairs with an earlier open paren
                                        // if there is one. The name and its "(" are gone.
                                        if (symbolName.length() >= 3 && symbolName.substring(symbolName.length() - 3, symbolName.length()).equals("(x)")) {
                                            // childList is now the op's list without the cursor,
                                            // so these are the group's contents; they follow the
                                            // cursor, then a new ")".
                                            for (ExpressionNode2 node : childList) {
                                                node.setParent(cursor.getParent());
                                                node.setPosition(cursor.getPosition());
                                            }
                                            ExpressionNode2 closeParen = new ExpressionNode2(cursor.getParent(), ")", true, cursor.getPosition());
                                            childList.add(closeParen);
                                            parentNodes.addAll(j + 1, childList);

                                            pairParens(closeParen);
                                            return;
                                        }
                                        // Other containers hand back their contents through
                                        // flattenChildren, placed after the cursor; wrapGroups
                                        // then re-pairs any paren leaves in that whole list.
                                        insertNodes(groupNode.flattenChildren());

                                        wrapGroups(cursor.getParent());
                                        return;
                                    }
                                }
                                return;
                            }
                            moveLeft();
                            return;
                        }
                    }
                    return;
                }

                // At the very start of root, delete acts forward: moveRight steps past or into the
                // next node, and the recursive call removes the leaf it passed or dissolves the
                // container it entered.
                if (i == 0 && cursor.getParent().getSymbol().equals("root") && cursor.nextSibling() != null) {
                    moveRight();
                    deleteBackward();
                }
            }
            break;
        }
    }

    /**
     * Moves the cursor one place right. Past a leaf it swaps with it; into a container it goes to
     * the start of the container's first child; at the end of an op it goes to the start of the
     * next operand or, from the last one, just after the container. At the end of root nothing
     * happens.
     */
    public void moveRight() {
        ArrayList<ExpressionNode2> childList = cursor.getParent().getChildren();
        for (int i = 0; i < childList.size(); i++) {
            if (childList.get(i) != cursor) {
                continue;
            }
            // Passing a leaf keeps the same list and depth.
            if (i < childList.size() - 1 && childList.get(i + 1).isLeaf()) {
                childList.remove(i);
                childList.add(i + 1, cursor);
            } else if (i < childList.size() - 1 && !childList.get(i + 1).isLeaf()) {
                // Enter the next node at the start of its first operand.
                childList.remove(i);
                childList.get(i).getChildren().get(0).getChildren().add(0, cursor);
                cursor.setParent(childList.get(i).getChildren().get(0));
            } else if (i == childList.size() - 1 && cursor.getParent().getSymbol().equals("op")) {
                childList.remove(i);
                ExpressionNode2 parentNode = cursor.getParent();
                ExpressionNode2 grandParentNode = parentNode.getParent();
                ArrayList<ExpressionNode2> parentNodes = grandParentNode.getChildren();
                for (int k = 0; k < parentNodes.size(); k++) {
                    if (parentNodes.get(k) == parentNode) {
                        // From the last operand, such as a pow's exponent, the cursor lands right
                        // after the container in the list one level further out.
                        if (k == parentNodes.size() - 1) {
                            // Last operand: leave the node to its right.
                            ArrayList<ExpressionNode2> greatGrandParentNodes = grandParentNode.getParent().getChildren();
                            for (int j = 0; j < greatGrandParentNodes.size(); j++) {
                                if (greatGrandParentNodes.get(j) == grandParentNode) {
                                    greatGrandParentNodes.add(j + 1, cursor);
                                    cursor.setParent(grandParentNode.getParent());
                                    return;
                                }
                            }
                            return;
                        }
                        // Move to the start of the next operand.
                        parentNodes.get(k + 1).getChildren().add(0, cursor);
                        cursor.setParent(parentNodes.get(k + 1));
                        return;
                    }
                }
                return;
            }
            break;
        }
    }

    /**
     * Right arrow with a fraction shortcut: from the last place of a "frac(a)(b)" numerator, or of
     * child 1 of a "mixedfrac", the cursor jumps to just after the whole fraction instead of into
     * the next operand; otherwise it is an ordinary moveRight. Both paths lay the tree out again.
     */
    public void exitFractionRight() {
        if (cursor.getParent().getSymbol().equals("op")) {

            if (cursor.getParent().getParent().getSymbol().equals("frac(a)(b)")) {
                if (cursor.getParent() == cursor.getParent().getParent().getChildren().get(0)) {
                    if (cursor == cursor.getParent().getChildren().get(cursor.getParent().getChildren().size() - 1)) {
                        cursor.getParent().getChildren().remove(cursor.getParent().getChildren().size() - 1);
                        // These getParent chains still start from the op, so they must run before
                        // setParent changes the cursor's parent; the cursor goes into the
                        // fraction's container one index after the fraction.
                        cursor.getParent().getParent().getParent().getChildren().add(cursor.getParent().getParent().getParent().getChildren().indexOf(cursor.getParent().getParent()) + 1, cursor);
                        cursor.setParent(cursor.getParent().getParent().getParent());

                        scrollToCursor();

                        return;
                    }
                }
            } else if (cursor.getParent().getParent().getSymbol().equals("mixedfrac")) {
                if (cursor.getParent() == cursor.getParent().getParent().getChildren().get(1)) {
                    if (cursor == cursor.getParent().getChildren().get(cursor.getParent().getChildren().size() - 1)) {
                        cursor.getParent().getChildren().remove(cursor.getParent().getChildren().size() - 1);
                        cursor.getParent().getParent().getParent().getChildren().add(cursor.getParent().getParent().getParent().getChildren().indexOf(cursor.getParent().getParent()) + 1, cursor);
                        cursor.setParent(cursor.getParent().getParent().getParent());

                        scrollToCursor();

                        return;
                    }
                }
            }
        }

        moveRight();
        scrollToCursor();
    }

    /**
     * Left arrow with a fraction shortcut: a fraction just left of the cursor is entered at the
     * end of its numerator (child 1 for "mixedfrac"); from the start of a fraction's denominator
     * the cursor goes just before the fraction; from the start of child 2 of a "mixedfrac" it goes
     * to the end of child 1. Everything else is an ordinary moveLeft.
     */
    public void exitFractionLeft() {
        ExpressionNode2 previousSibling = cursor.previousSibling();

        // Proceed to the adjacent numerator.
        if (previousSibling != null && previousSibling.getSymbol().equals("frac(a)(b)")) {
            cursor.getParent().getChildren().remove(cursor.getParent().getChildren().indexOf(cursor));

            cursor.setParent(previousSibling.getChildren().get(0));
            previousSibling.getChildren().get(0).getChildren().add(cursor);

            scrollToCursor();
        } else if (previousSibling != null && previousSibling.getSymbol().equals("mixedfrac")) {
            cursor.getParent().getChildren().remove(cursor.getParent().getChildren().indexOf(cursor));

            cursor.setParent(previousSibling.getChildren().get(1));
            previousSibling.getChildren().get(1).getChildren().add(cursor);

            scrollToCursor();
        } else {

            if (cursor.getParent().getSymbol().equals("op")) {

                if (cursor.getParent().getParent().getSymbol().equals("frac(a)(b)")) {
                    if (cursor.getParent() == cursor.getParent().getParent().getChildren().get(1)) {
                        if (cursor == cursor.getParent().getChildren().get(0)) {
                            cursor.getParent().getChildren().remove(0);
                            cursor.getParent().getParent().getParent().getChildren().add(cursor.getParent().getParent().getParent().getChildren().indexOf(cursor.getParent().getParent()), cursor);
                            cursor.setParent(cursor.getParent().getParent().getParent());

                            scrollToCursor();

                            return;
                        }
                    }
                } else if (cursor.getParent().getParent().getSymbol().equals("mixedfrac")) {
                    if (cursor.getParent() == cursor.getParent().getParent().getChildren().get(2)) {
                        if (cursor == cursor.getParent().getChildren().get(0)) {

                            cursor.getParent().getChildren().remove(0);

                            // Here the cursor stays inside the mixedfrac, moving from its last
                            // operand to the end of the previous one.
                            cursor.getParent().getParent().getChildren().get(0).getChildren().add(cursor);

                            cursor.setParent(cursor.getParent().getParent().getChildren().get(0));

                            scrollToCursor();

                            return;
                        }
                    }
                }

            }

            moveLeft();
            scrollToCursor();
        }
    }

    /**
     * Mirror of moveRight: past a leaf it swaps; into a container it goes to the end of the
     * container's last child; at the start of an op it goes to the end of the previous operand or,
     * from the first, just before the container. At the start of root nothing happens.
     */
    public void moveLeft() {
        ArrayList<ExpressionNode2> childList = cursor.getParent().getChildren();
        for (int i = 0; i < childList.size(); i++) {
            if (childList.get(i) != cursor) {
                continue;
            }
            if (i > 0 && childList.get(i - 1).isLeaf()) {
                childList.remove(i);
                childList.add(i - 1, cursor);
            } else if (i > 0 && !childList.get(i - 1).isLeaf()) {
                // Enter the previous node at the end of its last operand.
                childList.remove(i);
                childList.get(i - 1).getChildren().get(childList.get(i - 1).getChildren().size() - 1).getChildren().add(cursor);
                cursor.setParent(childList.get(i - 1).getChildren().get(childList.get(i - 1).getChildren().size() - 1));
            } else if (i == 0 && cursor.getParent().getSymbol().equals("op")) {
                childList.remove(i);
                ExpressionNode2 parentNode = cursor.getParent();
                ExpressionNode2 grandParentNode = parentNode.getParent();
                ArrayList<ExpressionNode2> parentNodes = grandParentNode.getChildren();
                for (int k = 0; k < parentNodes.size(); k++) {
                    if (parentNodes.get(k) == parentNode) {
                        if (k == 0) {
                            // First operand: leave the node to its left.
                            ArrayList<ExpressionNode2> greatGrandParentNodes = grandParentNode.getParent().getChildren();
                            for (int j = 0; j < greatGrandParentNodes.size(); j++) {
                                if (greatGrandParentNodes.get(j) == grandParentNode) {
                                    greatGrandParentNodes.add(j, cursor);
                                    cursor.setParent(grandParentNode.getParent());
                                    return;
                                }
                            }
                            return;
                        }
                        // Move to the end of the previous operand.
                        parentNodes.get(k - 1).getChildren().add(cursor);
                        cursor.setParent(parentNodes.get(k - 1));
                        return;
                    }
                }
                return;
            }
            break;
        }
    }

    /**
     * The result is only the flat string in expression; getInput hands it on.
     */
    private void evaluate() {
        computeExpression();
    }

    private void computeExpression() {
        expression = "";
        appendExpression(rootNode);
    }

    public String getInput() {
        return expression;
    }

    /**
     * Preorder walk appending each node's text. A "(x)" group writes its name minus "x)", its op,
     * then ")", so sin(x)[op[3]] gives "sin(3)". frac gives "((a)/(b))", mixedfrac
     * "((w)+((a)/(b)))", nthroot with index n and radicand r "((r)^(1/(n)))", sqrt "((a)^(1/2))",
     * and pow only "^(e)", relying on its base before it: [2, pow[op[3]], +, 1] gives "2^(3)+1".
     */
    private void appendExpression(ExpressionNode2 node) {
        String token = node.getSymbol();
        if (token.length() >= 3 && token.substring(token.length() - 3, token.length()).equals("(x)")) {
            expression = expression + token.substring(0, token.length() - 2);
            appendExpression(node.getChildren().get(0));
            expression = expression + ")";
            return;
        }

        switch (node.getSymbol()) {
            case "mixedfrac":
                expression = expression + "(";
                expression = expression + "(";
                appendExpression(node.getChildren().get(0));
                expression = expression + ")";
                expression = expression + "+";
                expression = expression + "((";
                appendExpression(node.getChildren().get(1));
                expression = expression + ")/(";
                appendExpression(node.getChildren().get(2));
                expression = expression + "))";
                expression = expression + ")";
                break;
            // nPr, nCr and the constants pi and e are written as single marker strings, and the
            // cursor writes nothing.
            case "nPr":
                expression = expression + "$";
                break;
            case "nCr":
                expression = expression + "&";
                break;
            case "nthroot":
                expression = expression + "((";
                appendExpression(node.getChildren().get(1));
                expression = expression + ")^(1/(";
                appendExpression(node.getChildren().get(0));
                expression = expression + ")))";
                break;
            case "sqrt":
                expression = expression + "((";
                appendExpression(node.getChildren().get(0));
                expression = expression + ")^(1/2))";
                break;
            case "abs":
                expression = expression + node.getSymbol() + "(";
                appendExpression(node.getChildren().get(0));
                expression = expression + ")";
                break;
            case "pow":
                expression = expression + "^(";
                appendExpression(node.getChildren().get(0));
                expression = expression + ")";
                break;
            case "frac(a)(b)":
                expression = expression + "((";
                appendExpression(node.getChildren().get(0));
                expression = expression + ")/(";
                appendExpression(node.getChildren().get(1));
                expression = expression + "))";
                break;
            case "op":
            case "root":
                for (ExpressionNode2 node2 : node.getChildren()) {
                    appendExpression(node2);
                }
                break;
            case "cursor":
                break;
            case "pi":
                expression = expression + "_PI_";
                break;
            case "e":
                expression = expression + "_E_";
                break;
            case "!":
                expression = expression + "!";
                break;
            // Digits, operators and unpaired paren leaves are written as their own text.
            default:
                expression = expression + node.getSymbol();
                break;
        }
    }

    /**
     * Pinch handling: each step multiplies scale by the detector's factor, so the scale changes
     * about the canvas origin set in drawCursor.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            CalculatorHelper.runIfEnabled(new Runnable() {
                @Override
                public void run() {
                    tracker.logEvent("screen scale began");
                }
            });
            // Starting a pinch takes over from panning: the pointer is reset and ZOOM blocks the
            // drag code.
            activePointerId = 1;
            setState(TouchState.ZOOM);
            zooming = true;
            zoomStartX = offsetX;
            zoomStartY = offsetY;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scale *= detector.getScaleFactor();

            if (detector.isInProgress()) {
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
            }

            // When shrinking, both offsets grow by (1 - factor) * 200 pixels, so a factor of 0.9
            // adds 20; drawCursor resets any resulting positive offset to 0.
            if (detector.getScaleFactor() < 1) {
                final float factor = 200;
                offsetX += (1 - detector.getScaleFactor()) * factor;
                offsetY += (1 - detector.getScaleFactor()) * factor;
            }

            // Clamped after multiplying: at scale 4.8 a factor of 1.1 gives 5.28, stored as 5.
            scale = Math.max(.66f, Math.min(scale, 5.0f));

            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Ending a pinch returns to NONE, so a single finger can pan again after crossing the
            // slop.
            zooming = false;
            activePointerId = 1;
            setState(TouchState.NONE);
        }
    }
}
