/*
 * Edits one frequency as a whole number (scale 1) through NumberDialog and passes the button flag
 * and the value, unchanged if the field was left empty or unreadable, to the listener.
 */
package com.lorsavex.ems.ui.dialogs;

import com.lorsavex.ems.R;

public class FrequencyDialog extends NumberDialog {

    public interface OnConfirmationFrequencyListener {
        void onConfirmationFrequency(boolean button, int frequency);
    }

    private OnConfirmationFrequencyListener listener;

    public static FrequencyDialog newInstance(OnConfirmationFrequencyListener listener, int frequency) {
        FrequencyDialog dialog = new FrequencyDialog();
        dialog.listener = listener;
        return dialog.init(1, new int[]{R.string.btn_frequency}, frequency);
    }

    @Override
    void onConfirm(boolean button, int[] values) {
        listener.onConfirmationFrequency(button, values[0]);
    }
}
