/*
 * Shows an AlertDialog whose only view is a name field, and passes the trimmed name to the
 * listener given to newInstance. The positive button's real handler is attached in onStart, after
 * the dialog exists.
 */
package com.lorsavex.ems.ui.local.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.lorsavex.ems.R;

/**
 * Asks for a new local user's name; an empty name is refused and the dialog stays open.
 */
public class DialogAddUser extends DialogFragment {

    public interface OnAddUserListener {
        void onAddUserSucces(String name);
    }

    private OnAddUserListener listener;
    private EditText editName;

    /**
     * The listener is kept in a plain field, not in the fragment arguments, so it has to be
     * supplied through this factory.
     */
    public static DialogAddUser newInstance(OnAddUserListener listener) {
        DialogAddUser dialog = new DialogAddUser();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The field is kept so the click handler set in onStart can read the text.
        editName = new EditText(getActivity());
        editName.setHint(R.string.local_add_name);
        editName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // The positive button gets a null listener here. Without the handler from onStart it would
        // only close the dialog and never call back.
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.local_add).setView(editName)
                .setPositiveButton(R.string.dlg_confirm, null).setNegativeButton(R.string.dlg_cancel, null).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here, not on the builder, so a refused name doesn't close the dialog.
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first, so a name of only spaces counts as empty, and the
                // listener receives the name without leading or trailing spaces.
                String name = editName.getText().toString().trim();
                if (name.isEmpty()) {
                    // Shows the required error on the field and returns without dismissing, so the
                    // user can correct the name.
                    editName.setError(getString(R.string.error_required));
                } else {
                    listener.onAddUserSucces(name);
                    dismiss();
                }
            }
        });
    }
}
