/*
 * Shows a user's state, with the title picked by isBlock and the user's own message as the body,
 * and on confirm hands the same User object back to the listener. The user and the listener live
 * in fields set by newInstance, not in the fragment arguments. Cancel closes the dialog without
 * calling anything.
 */
package com.lorsavex.ems.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.User;

/**
 * Says why a user needs attention (blocked, or a notification) with the user's message;
 * confirming hands the user on.
 */
public class InfoUserDialog extends DialogFragment {

    public interface OnConfirmationUserListener {
        void onConfirmationUser(User user);
    }

    private User user;
    private OnConfirmationUserListener listener;

    public static InfoUserDialog newInstance(User user, OnConfirmationUserListener listener, int serverType) {
        InfoUserDialog dialog = new InfoUserDialog();
        dialog.user = user;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(user.isBlock() ? R.string.info_user_blocked : R.string.info_user_notify)
                .setMessage(user.getMessage())
                .setPositiveButton(R.string.dlg_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user passed on is the object this dialog was created with, so the
                        // listener can act on it directly.
                        listener.onConfirmationUser(user);
                    }
                })
                .setNegativeButton(R.string.dlg_cancel, null).create();
    }
}
