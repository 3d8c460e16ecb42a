package com.lorsavex.ems.ui.dialogs;

import android.support.v4.app.DialogFragment;

import com.lorsavex.ems.models.User;

// SKELETON (compile only): [local] fills it.
public class AvailableDevicesDialog extends DialogFragment {

    public static AvailableDevicesDialog newInstance(boolean isDemo, User user, int serverType) {
        return new AvailableDevicesDialog();
    }

    public void updateAssignments() {
    }
}
