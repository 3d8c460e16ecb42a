/*
 * Offers to apply or to save the standard values for one participant. The title is the
 * participant's name when the training has a user, and there is no title otherwise. The training
 * and the listener are kept in fields set by newInstance.
 */
package com.lorsavex.ems.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Training;

/** Option 1 applies the saved standard values to the participant, 2 saves the participant's as the standard. */
public class StandardDialog extends DialogFragment {

    public interface OnConfirmationStandardeListener {
        void onConfirmationStandard(int option);
    }

    private OnConfirmationStandardeListener listener;
    private Training training;

    public static StandardDialog newInstance(OnConfirmationStandardeListener listener, Training training) {
        StandardDialog dialog = new StandardDialog();
        dialog.listener = listener;
        dialog.training = training;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The click listener is set only on the positive and neutral buttons, so which is
                // one of those two: positive gives option 1, neutral gives option 2. Cancel has no
                // listener and reports nothing.
                listener.onConfirmationStandard(which == DialogInterface.BUTTON_POSITIVE ? 1 : 2);
            }
        };
        return new AlertDialog.Builder(getActivity())
                .setTitle(training.getUser() != null ? training.getUser().getName() : null)
                .setMessage(R.string.dlg_standard_info)
                .setPositiveButton(R.string.dlg_standard_apply, click)
                .setNeutralButton(R.string.dlg_standard_save, click)
                .setNegativeButton(R.string.dlg_cancel, null).create();
    }
}
