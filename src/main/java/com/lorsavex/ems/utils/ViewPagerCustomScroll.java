package com.lorsavex.ems.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The exercise screen's pager (individual page, global page).
 */
public class ViewPagerCustomScroll extends ViewPager {

    /**
     * The two-argument constructor lets the pager be inflated from a layout.
     */
    public ViewPagerCustomScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
