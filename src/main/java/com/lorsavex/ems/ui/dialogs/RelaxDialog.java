/*
 * Edits the relax frequency, pulse and potency as three whole numbers at scale 1 in one dialog,
 * and returns them to the listener with the button flag, in the order they were passed to
 * newInstance.
 */
package com.lorsavex.ems.ui.dialogs;

import com.lorsavex.ems.R;

public class RelaxDialog extends NumberDialog {

    public interface OnConfirmationRelaxListener {
        void onConfirmationRelax(boolean button, int frequency, int pulse, int potency);
    }

    private OnConfirmationRelaxListener listener;

    public static RelaxDialog newInstance(OnConfirmationRelaxListener listener, int frequencyRelax, int pulseRelax, int potencyRelax) {
        RelaxDialog dialog = new RelaxDialog();
        dialog.listener = listener;
        return dialog.init(1, new int[]{R.string.dialog_freq_relax_info, R.string.dialog_freq_pulse, R.string.dialog_freq_power_info}, frequencyRelax, pulseRelax, potencyRelax);
    }

    @Override
    void onConfirm(boolean button, int[] values) {
        listener.onConfirmationRelax(button, values[0], values[1], values[2]);
    }
}
