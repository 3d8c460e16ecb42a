/*
 * Edits the impulse type as a single whole number at scale 1 and reports it with the button flag;
 * a typed 2.6 is rounded and comes back as 3.
 */
package com.lorsavex.ems.ui.dialogs;

import com.lorsavex.ems.R;

public class ImpulseTypeDialog extends NumberDialog {

    public interface OnConfirmationImpulseTypeListener {
        void onConfirmationImpulseType(boolean button, int impulseType);
    }

    private OnConfirmationImpulseTypeListener listener;

    public static ImpulseTypeDialog newInstance(OnConfirmationImpulseTypeListener listener, int impulseType) {
        ImpulseTypeDialog dialog = new ImpulseTypeDialog();
        dialog.listener = listener;
        return dialog.init(1, new int[]{R.string.dlg_impulse_type}, impulseType);
    }

    @Override
    void onConfirm(boolean button, int[] values) {
        listener.onConfirmationImpulseType(button, values[0]);
    }
}
