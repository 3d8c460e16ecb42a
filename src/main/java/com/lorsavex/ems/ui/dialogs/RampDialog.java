/*
 * Edits ramp up and ramp down, kept in milliseconds, as seconds at scale 1000 (1200 is shown as
 * 1.2), and returns them in that order with the button flag.
 */
package com.lorsavex.ems.ui.dialogs;

import com.lorsavex.ems.R;

public class RampDialog extends NumberDialog {

    public interface OnConfirmationRampListener {
        void onConfirmationRamp(boolean button, int rampUp, int rampDown);
    }

    private OnConfirmationRampListener listener;

    public static RampDialog newInstance(OnConfirmationRampListener listener, int rampUp, int rampDown) {
        RampDialog dialog = new RampDialog();
        dialog.listener = listener;
        return dialog.init(1000, new int[]{R.string.dialog_ramp_up, R.string.dialog_ramp_down}, rampUp, rampDown);
    }

    @Override
    void onConfirm(boolean button, int[] values) {
        listener.onConfirmationRamp(button, values[0], values[1]);
    }
}
