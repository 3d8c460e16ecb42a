package com.lorsavex.ems.ui.dialogs;

import android.support.v4.app.DialogFragment;

import com.lorsavex.ems.models.User;

// SKELETON (compile only): [local] fills it.
public class InfoUserDialog extends DialogFragment {

    public interface OnConfirmationUserListener {
        void onConfirmationUser(User user);
    }

    public static InfoUserDialog newInstance(User user, OnConfirmationUserListener listener, int serverType) {
        return new InfoUserDialog();
    }
}
