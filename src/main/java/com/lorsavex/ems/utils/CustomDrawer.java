package com.lorsavex.ems.utils;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

/**
 * DrawerLayout that lets touches outside an open start drawer pass through to the content instead
 * of being intercepted.
 */
public class CustomDrawer extends DrawerLayout {


    public CustomDrawer(Context context) {
        super(context);
    }

    public CustomDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.isDrawerOpen(Gravity.START)) {
            // A touch beyond the width of the open drawer is not intercepted, so it reaches the content view
            float x = ev.getX();
            // Assumes child 1 is the drawer panel; compares the x of the touch within this layout
            // to that child's width.
            if (x > getChildAt(1).getWidth()) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
