/*
 * Adds no behaviour of its own: both constructors pass straight to ViewPager. The second
 * constructor is the one layout inflation calls.
 */
package com.android.calculator2;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The keypad's pager: the support library's ViewPager does the paging.
 */
public class NineOldViewPager extends ViewPager {
    public NineOldViewPager(Context context) {
        super(context);
    }

    public NineOldViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
