package com.lorsavex.ems.ui.dialogs;

import com.lorsavex.ems.R;

/** Session time, kept in seconds and edited in minutes. Mode 0 is the participant's time, 1 the global time. */
public class TimeDialog extends NumberDialog {

    public interface OnConfirmationTimeListener {
        void onConfirmationTime(boolean button, int time, int mode);
    }

    private OnConfirmationTimeListener listener;
    private int mode;

    public static TimeDialog newInstance(OnConfirmationTimeListener listener, int time, int mode) {
        TimeDialog dialog = new TimeDialog();
        dialog.listener = listener;
        dialog.mode = mode;
        // Scale 60: 1800 s shows as 30 min, and 2.5 typed returns 150. The mode comes back
        // unchanged.
        return dialog.init(60, new int[]{R.string.dlg_time}, time);
    }

    @Override
    void onConfirm(boolean button, int[] values) {
        listener.onConfirmationTime(button, values[0], mode);
    }
}
