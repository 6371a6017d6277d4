/*
 * Turns the keypad pages declared as the pager's own child views into swipeable pages. The
 * built-in adapter hands out the existing children instead of creating views. On each page change,
 * every leaf widget outside the selected page is disabled. The page transformer keeps a page
 * sliding off to the left in place while it fades. onFinishInflate tells the adapter about the
 * children once the XML has added them. The page at index 1 is narrower than the others.
 */
package com.android.calculator2;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import roviminteractive.materialcopy.R;

/**
 * ViewPager which shows its child views as the keypad pages.
 */
public class CalculatorPadViewPager extends NineOldViewPager {
    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            // The page count follows the child count, so the pages are exactly the views inflated
            // into the pager.
            return getChildCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the already attached child, so the adapter never adds views of its own.
            return getChildAt(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the child view at that position from the pager.
            removeViewAt(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public float getPageWidth(int position) {
            if (position == 1) {
                // The page at index 1 takes 7/9 of the pager width; every other page uses the
                // default full width.
                return 7.0f / 9.0f;
            }

            return super.getPageWidth(position);
        }
    };

    private final NineOldViewPager.OnPageChangeListener pageChangeListener =
            new NineOldViewPager.SimpleOnPageChangeListener() {
                // Recurses down to the leaf views; only leaves are enabled or disabled, and the
                // groups themselves keep their state.
                private void setChildrenEnabled(View view, boolean enabled) {
                    if (view instanceof ViewGroup) {
                        ViewGroup vg = (ViewGroup) view;
                        for (int i = 0; i < vg.getChildCount(); i++) {
                            setChildrenEnabled(vg.getChildAt(i), enabled);
                        }
                    } else {
                        view.setEnabled(enabled);
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // This runs only while the pager's own adapter is installed, so replacing the
                    // adapter turns off the enabling logic.
                    if (getAdapter() == adapter) {
                        for (int k = 0; k < getChildCount(); k++) {
                            setChildrenEnabled(getChildAt(k), k == position);
                        }
                    }
                }
            };

    private final NineOldViewPager.PageTransformer pageTransformer = new NineOldViewPager.PageTransformer() {
        @Override
        public void transformPage(View view, float position) {
            if (position < 0) {
                // The translation cancels the scroll, so a leaving page stays in place and fades
                // instead: at position -0.5 it is shifted by half the width and has alpha 0.5, and
                // at -1 or beyond its alpha is 0.
                com.nineoldandroids.view.ViewHelper.setTranslationX(view, getWidth() * -position);
                com.nineoldandroids.view.ViewHelper.setAlpha(view, Math.max(1 + position, 0));
            } else {
                // Pages at position 0 or to the right are reset, so a page that faded earlier
                // shows fully when it returns.
                com.nineoldandroids.view.ViewHelper.setTranslationX(view, 0);
                com.nineoldandroids.view.ViewHelper.setAlpha(view, 1);
            }
        }
    };

    public CalculatorPadViewPager(Context context) {
        this(context, null);
    }

    public CalculatorPadViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setBackgroundColor(getResources().getColor(android.R.color.black));
        setOnPageChangeListener(pageChangeListener);
        setPageMargin(getResources().getDimensionPixelSize(
                R.dimen.pad_page_margin));
        // false keeps the normal drawing order of the pages while the transformer runs.
        setPageTransformer(false, pageTransformer);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getAdapter() == adapter) {
            // The XML children are added after the constructor sets the adapter, so the adapter is
            // told the count has changed.
            adapter.notifyDataSetChanged();
        }
    }
}
