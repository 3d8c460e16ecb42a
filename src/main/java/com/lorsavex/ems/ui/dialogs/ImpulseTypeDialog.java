package com.lorsavex.ems.ui.dialogs;

import com.lorsavex.ems.R;

public class ImpulseTypeDialog extends NumberDialog {

    public interface OnConfirmationImpulseTimeListener {
        void onConfirmationImpulseTime(boolean button, int impulseType);
    }

    private OnConfirmationImpulseTimeListener listener;

    public static ImpulseTypeDialog newInstance(OnConfirmationImpulseTimeListener listener, int impulseType) {
        ImpulseTypeDialog dialog = new ImpulseTypeDialog();
        dialog.listener = listener;
        return dialog.init(1, new int[]{R.string.dlg_impulse_type}, impulseType);
    }

    @Override
    void onConfirm(boolean button, int[] values) {
        listener.onConfirmationImpulseTime(button, values[0]);
    }
}
