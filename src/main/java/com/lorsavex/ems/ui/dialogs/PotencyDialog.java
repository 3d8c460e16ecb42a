/*
 * Edits one potency value at scale 1 and returns the index it was opened with unchanged as the
 * mode, so a single listener can tell which potency was edited.
 */
package com.lorsavex.ems.ui.dialogs;

import com.lorsavex.ems.R;

/** Potency 0..100; the index it is opened with comes back as the mode. */
public class PotencyDialog extends NumberDialog {

    public interface OnConfirmationPotencyListener {
        void onConfirmationPotency(boolean button, int value, int mode);
    }

    private OnConfirmationPotencyListener listener;
    private int mode;

    public static PotencyDialog newInstance(OnConfirmationPotencyListener listener, int index, int potency) {
        PotencyDialog dialog = new PotencyDialog();
        dialog.listener = listener;
        dialog.mode = index;
        return dialog.init(1, new int[]{R.string.dlg_potency}, potency);
    }

    @Override
    void onConfirm(boolean button, int[] values) {
        // Values above 100 are capped, so 150 comes back as 100; smaller values pass through as
        // entered.
        listener.onConfirmationPotency(button, Math.min(values[0], 100), mode);
    }
}
