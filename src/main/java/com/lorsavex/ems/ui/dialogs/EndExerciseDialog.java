/*
 * Asks to confirm ending the exercise and reports the answer through the listener given to
 * newInstance, which is kept in a plain field rather than in the arguments.
 */
package com.lorsavex.ems.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lorsavex.ems.R;

public class EndExerciseDialog extends DialogFragment {

    public interface OnConfirmationEndListener {
        void onConfirmationEnd(boolean confirmed);
    }

    private OnConfirmationEndListener listener;

    public static EndExerciseDialog newInstance(OnConfirmationEndListener listener) {
        EndExerciseDialog dialog = new EndExerciseDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // One listener serves both buttons: positive gives true, negative gives false.
                // Closing by back or an outside touch clicks no button, so the listener is not
                // called then.
                listener.onConfirmationEnd(which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        return new AlertDialog.Builder(getActivity()).setMessage(R.string.dlg_end_info)
                .setPositiveButton(R.string.dlg_end, click).setNegativeButton(R.string.dlg_cancel, click).create();
    }
}
