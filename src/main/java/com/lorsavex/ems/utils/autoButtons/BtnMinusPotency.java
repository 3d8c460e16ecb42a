package com.lorsavex.ems.utils.autoButtons;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.lorsavex.ems.ui.training.adapters.GlobalGridAdapter;

/**
 * Auto-repeat of a held - in the global grid: each run steps the cell's potency down through the
 * adapter and posts itself again while auto decrement is set. fragment and mode are the caller's
 * (the grid passes none and 1); context and serverType are the adapter's.
 */
public class BtnMinusPotency implements Runnable {

    public static final long REPEAT_DELAY = 150;

    private Fragment fragment;
    private int mode;
    private Handler handler;
    private Context context;
    private GlobalGridAdapter adapter;
    private GlobalGridAdapter.ViewHolder holder;
    private int position;
    private int serverType;
    private boolean autoDecrement;

    public BtnMinusPotency(Fragment fragment, int mode, Handler handler, Context context, GlobalGridAdapter adapter,
                          GlobalGridAdapter.ViewHolder holder, int position, int serverType) {
        this.fragment = fragment;
        this.mode = mode;
        this.handler = handler;
        this.context = context;
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
        this.serverType = serverType;
    }

    public void setAutoDecrement(boolean autoDecrement) {
        this.autoDecrement = autoDecrement;
    }

    @Override
    public void run() {
        if (autoDecrement) {
            adapter.decrementPotency(holder, position);
            // decrementPotency clears the flag at the limit, so that step is the last one.
            if (autoDecrement) {
                handler.postDelayed(this, REPEAT_DELAY);
            }
        }
    }
}
