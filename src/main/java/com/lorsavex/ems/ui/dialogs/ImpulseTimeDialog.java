/*
 * Edits stimulation and pause time, kept in milliseconds, as seconds through NumberDialog at scale
 * 1000: 400 ms is shown as 0.4, and 1.5 entered comes back as 1500.
 */
package com.lorsavex.ems.ui.dialogs;

import com.lorsavex.ems.R;

public class ImpulseTimeDialog extends NumberDialog {

    public interface OnConfirmationImpulseTimeListener {
        void onConfirmationImpulseTime(boolean button, int estimulationTime, int pauseTime);
    }

    private OnConfirmationImpulseTimeListener listener;

    public static ImpulseTimeDialog newInstance(OnConfirmationImpulseTimeListener listener, int estimulationTime, int pauseTime) {
        ImpulseTimeDialog dialog = new ImpulseTimeDialog();
        dialog.listener = listener;
        return dialog.init(1000, new int[]{R.string.estim_time, R.string.pause_time}, estimulationTime, pauseTime);
    }

    @Override
    void onConfirm(boolean button, int[] values) {
        // Values come back in the order given to init: stimulation first, then pause.
        listener.onConfirmationImpulseTime(button, values[0], values[1]);
    }
}
