package com.lorsavex.ems.utils.autoButtons;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.lorsavex.ems.ui.training.adapters.GlobalGridAdapter;

/**
 * Auto-repeat of a held + in the global grid: each run steps the cell's potency up through the
 * adapter and posts itself again while auto increment is set. fragment and mode are the caller's
 * (the grid passes none and 1); context and serverType are the adapter's.
 */
public class BtnPlusPotency implements Runnable {

    public static final long REPEAT_DELAY = 150;

    private Fragment fragment;
    private int mode;
    private Handler handler;
    private Context context;
    private GlobalGridAdapter adapter;
    private GlobalGridAdapter.ViewHolder holder;
    private int position;
    private int serverType;
    private boolean autoIncrement;

    public BtnPlusPotency(Fragment fragment, int mode, Handler handler, Context context, GlobalGridAdapter adapter,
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

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    @Override
    public void run() {
        if (autoIncrement) {
            adapter.incrementPotency(holder, position);
            // incrementPotency clears the flag at the limit, so that step is the last one.
            if (autoIncrement) {
                handler.postDelayed(this, REPEAT_DELAY);
            }
        }
    }
}
