/*
 * Places children in an equal-sized grid of rowCount by columnCount cells, read from the standard
 * rowCount and columnCount attributes. onLayout splits the padded area into equal cells and puts
 * each child that is not GONE into the next cell in row-major order. In right-to-left layouts the
 * columns are mirrored. A child is measured again only when its cell size differs from its
 * measured size. The layout-params overrides make every child carry MarginLayoutParams, which
 * onLayout casts to when it applies margins.
 */
package com.android.calculator2;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewGroup for laying out the pad in a grid of rowCount by columnCount cells.
 */
public class CalculatorPadLayout extends ViewGroup {
    /**
     * Both counts divide the available space in onLayout and also serve as moduli there, so each
     * must be at least 1; the default of 1 holds when the attribute is absent.
     */
    private int rowCount;
    private int columnCount;

    public CalculatorPadLayout(Context context) {
        this(context, null);
    }

    public CalculatorPadLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalculatorPadLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.rowCount, android.R.attr.columnCount}, defStyleAttr, 0);

        // Indexes 0 and 1 follow the order of the attribute array passed to obtainStyledAttributes
        // just above.
        rowCount = a.getInt(0, 1);
        columnCount = a.getInt(1, 1);

        // The TypedArray must be recycled after reading; it is not used after this point.
        a.recycle();
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Returning false shows the pressed state on a key at once instead of delaying it while
        // the framework checks for a scroll.
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();

        final boolean isRtl = ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL;
        final int columnCount = this.columnCount;
        final int rowCount = this.rowCount;
        // Integer division drops any remainder: 1000 px across 3 columns gives 333 px cells and
        // leaves 1 px unused.
        final int cellWidth = (r - l - paddingLeft - paddingRight) / columnCount;
        final int cellHeight = (b - t - paddingTop - paddingBottom) / rowCount;
        int rowIndex = 0;
        int columnIndex = 0;

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;

            final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            final int childTop = rowIndex * cellHeight + (lp.topMargin + paddingTop);
            // A child fills its cell minus its vertical margins: with cellHeight 200, row 1,
            // topMargin 4, bottomMargin 4 and no padding, the child spans 204 to 396.
            final int childBottom = childTop - lp.topMargin - lp.bottomMargin + cellHeight;

            final int cellLeft = paddingLeft + lp.leftMargin;
            // In RTL the column is mirrored, so with 4 columns index 0 lands in column 3 and index
            // 3 in column 0.
            final int childLeft = (isRtl ? (columnCount - 1 - columnIndex) : columnIndex)
                    * cellWidth + cellLeft;
            final int childRight = childLeft - lp.leftMargin - lp.rightMargin + cellWidth;

            final int width = childRight - childLeft;
            final int height = childBottom - childTop;

            // A remeasure is forced only when the cell size differs, so children keep their
            // measurement once it already matches the cell.
            if (width != child.getMeasuredWidth() || height != child.getMeasuredHeight()) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            child.layout(childLeft, childTop, childRight, childBottom);

            // Handle column wrapping
            rowIndex = ((columnIndex + 1) / columnCount + rowIndex) % rowCount;
            columnIndex = (columnIndex + 1) % columnCount;
        }
    }

    // Override to allow type-checking of LayoutParams.
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Inflated children get MarginLayoutParams, so the cast in onLayout always succeeds for
        // them.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Any other params type is rejected, which makes addView convert it through
        // generateLayoutParams(LayoutParams).
        return p instanceof MarginLayoutParams;
    }
}
