/*
 * Gives every RecyclerView item the same offset on all four sides. With space 8, adjacent items
 * sit 16 px apart and edge items sit 8 px from the border.
 */
package com.lorsavex.ems.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The same space (px) around every item of a RecyclerView.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(space, space, space, space);
    }
}
