/*
 * Base for the dialogs that edit one or more integers. A subclass's newInstance calls init with a
 * scale, one label per row and the starting values, and onCreateDialog builds one row per value.
 * On either button the click handler converts confirmed text back with the scale and hands the
 * whole array to the subclass's onConfirm, which maps it to its own listener. init has to run
 * before the dialog is shown, because labels and values are read there.
 */
package com.lorsavex.ems.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavex.ems.R;

/**
 * The exercise parameter dialogs: one row (label, number, unit) per value. Scale 1000 edits values
 * kept in ms as seconds, 60 edits values kept in seconds as minutes.
 */
abstract class NumberDialog extends DialogFragment {

    private int[] labels, values;
    private int scale;

    abstract void onConfirm(boolean button, int[] values);

    @SuppressWarnings("unchecked")
    <T extends NumberDialog> T init(int scale, int[] labels, int... values) {
        this.scale = scale;
        this.labels = labels;
        this.values = values;
        return (T) this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText[] fields = new EditText[values.length];
        for (int i = 0; i < values.length; i++) {
            View row = getActivity().getLayoutInflater().inflate(R.layout.dialog_number_row, layout, false);
            ((TextView) row.findViewById(R.id.txtLabel)).setText(labels[i]);
            fields[i] = row.findViewById(R.id.edtNumber);
            // Scaled values are shown as a float, so 2500 ms at scale 1000 reads 2.5 and 1500 s at
            // scale 60 reads 25.0; scale 1 shows the plain integer.
            fields[i].setText(scale == 1 ? String.valueOf(values[i]) : String.valueOf(values[i] / (float) scale));
            // Only scaled rows get decimal input and a unit; scale 1 rows keep the input type and
            // unit from the row layout.
            if (scale != 1) {
                fields[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                ((TextView) row.findViewById(R.id.txtUnit)).setText(scale == 60 ? R.string.dlg_unit_min : R.string.dlg_unit_s);
            }
            layout.addView(row);
        }
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean confirmed = which == DialogInterface.BUTTON_POSITIVE;
                // On cancel the loop does not run, and onConfirm gets the starting values with
                // false.
                for (int i = 0; confirmed && i < fields.length; i++) {
                    // An empty field keeps the value it showed.
                    try {
                        // Text is parsed as a float, scaled and rounded: 3 at scale 1000 gives
                        // 3000, 25.5 at scale 60 gives 1530, 12.7 at scale 1 gives 13. The result
                        // is written back into the same array init kept.
                        values[i] = Math.round(Float.parseFloat(fields[i].getText().toString()) * scale);
                    } catch (NumberFormatException e) {
                    }
                }
                onConfirm(confirmed, values);
            }
        };
        return new AlertDialog.Builder(getActivity()).setView(layout)
                .setPositiveButton(R.string.dlg_confirm, click).setNegativeButton(R.string.dlg_cancel, click).create();
    }
}
