/*
 * Shows a confirmation message with the user's name. Both buttons share one click listener, which
 * reports whether the positive button was the one pressed, along with the user.
 */
package com.lorsavex.ems.ui.local.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.User;

/**
 * Confirms deleting a local user: true on confirm, false on cancel.
 */
public class DialogDeleteUser extends DialogFragment {

    public interface OnConfirmationDeleteListener {
        void onConfirmationDelete(boolean result, User user);
    }

    private OnConfirmationDeleteListener listener;
    private User user;

    /**
     * The user and listener are held in fields set by this factory rather than in arguments.
     */
    public static DialogDeleteUser newInstance(User user, OnConfirmationDeleteListener listener) {
        DialogDeleteUser dialog = new DialogDeleteUser();
        dialog.user = user;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The result is true only for the positive button. Closing the dialog with back or
                // an outside tap presses no button, so the listener is not called at all.
                listener.onConfirmationDelete(which == DialogInterface.BUTTON_POSITIVE, user);
            }
        };
        // The message string is formatted with the user's name as its argument.
        return new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.local_delete_info, user.getName()))
                .setPositiveButton(R.string.local_delete, click).setNegativeButton(R.string.dlg_cancel, click).create();
    }
}
