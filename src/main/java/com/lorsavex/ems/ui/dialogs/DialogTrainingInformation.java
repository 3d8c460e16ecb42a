/*
 * Shows a read-only summary of one Training. The training travels in the fragment arguments as a
 * Serializable, so it is still there when the dialog is re-created, and onCreateDialog reads it
 * back to fill a formatted message. The OK button only closes the dialog.
 */
package com.lorsavex.ems.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Training;

/** The training's title and its values, shown on a long press in the catalogue. */
public class DialogTrainingInformation extends DialogFragment {

    public static DialogTrainingInformation newInstance(Training training) {
        DialogTrainingInformation dialog = new DialogTrainingInformation();
        Bundle args = new Bundle();
        args.putSerializable("training", training);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Training t = (Training) getArguments().getSerializable("training");
        // Time is divided by 60 with integer division, so 1500 becomes 25 and 90 becomes 1; the
        // other values go to the format string in exactly this order.
        String values = getString(R.string.training_info_values, t.getTime() / 60, t.getFrequency(), t.getEstimulationTime(),
                t.getPauseTime(), t.getRampUp(), t.getRampDown(), t.getFrequencyRelax(), t.getPulseRelax(), t.getPotencyRelax(),
                t.getImpulseType(), t.getLevel(0));
        return new AlertDialog.Builder(getActivity()).setTitle(t.getTitle()).setMessage(values)
                .setPositiveButton(R.string.dlg_ok, null).create();
    }
}
