package com.lorsavex.ems.utils.autoButtons;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.lorsavex.ems.ui.training.adapters.GlobalGridAdapter;

/**
 * Auto-repeat of a held + in the global grid: each run steps the cell's potency up through the
 * adapter and posts itself again while auto increment is set. The grid also hands in fragment, mode,
 * context and serverType, which the step doesn't need.
 */
public class BtnPlusPotency implements Runnable {

    /**
     * Milliseconds between steps while the button is held, about 6 to 7 steps per second.
     */
    public static final long REPEAT_DELAY = 150;

    private Handler handler;
    private GlobalGridAdapter adapter;
    private GlobalGridAdapter.ViewHolder holder;
    private int position;
    private boolean autoIncrement;

    public BtnPlusPotency(Fragment fragment, int mode, Handler handler, Context context, GlobalGridAdapter adapter,
                          GlobalGridAdapter.ViewHolder holder, int position, int serverType) {
        this.handler = handler;
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    /**
     * Clearing the flag stops the repeat at the next run. Setting it alone starts nothing, because
     * a run must be posted.
     */
    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    @Override
    public void run() {
        // A run that was posted before the flag was cleared does nothing.
        if (autoIncrement) {
            adapter.incrementPotency(holder, position);
            // incrementPotency clears the flag at the limit, so that step is the last one.
            if (autoIncrement) {
                // Reposts this same runnable, so one posted run keeps a single chain going.
                handler.postDelayed(this, REPEAT_DELAY);
            }
        }
    }
}
