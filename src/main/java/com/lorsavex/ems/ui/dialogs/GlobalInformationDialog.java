/*
 * Shows a fixed message with one OK button that only closes it; nothing is reported back to a
 * caller.
 */
package com.lorsavex.ems.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lorsavex.ems.R;

/** Tells that the individual timing can't change while the global session runs. */
public class GlobalInformationDialog extends DialogFragment {

    public static GlobalInformationDialog newInstance() {
        return new GlobalInformationDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setMessage(R.string.dlg_global_info)
                .setPositiveButton(R.string.dlg_ok, null).create();
    }
}
