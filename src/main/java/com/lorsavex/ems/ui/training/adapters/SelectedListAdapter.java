/*
 * Shows each selected participant in a row, next to the vest assigned to them in the stored online
 * device list. That device list is read once from PreferencesManager when the adapter is built,
 * and every row shares it. The remove control clears that participant's assignments in the list,
 * writes the list back, then has the hosting TrainingParticipantsFragment drop the participant
 * from the selection.
 */
package com.lorsavex.ems.ui.training.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.ui.training.TrainingParticipantsFragment;
import com.lorsavex.ems.utils.PreferencesManager;

import java.util.ArrayList;

/**
 * Adapter for the selected participants: each row shows the student and the vest assigned to
 * them, and a control that releases the vest and drops the student from the selection.
 */
public class SelectedListAdapter extends RecyclerView.Adapter<SelectedListAdapter.ViewHolder> {

    private ArrayList<User> students;
    private Context context;
    private PreferencesManager pref;
    private ArrayList<Device> devices;
    private TrainingParticipantsFragment fragment;

    public SelectedListAdapter(ArrayList<User> users, Context context, TrainingParticipantsFragment fragment) {
        this.pref = PreferencesManager.getInstance(context);
        // This is a deserialized snapshot, so changes other screens save after construction do not
        // appear here.
        this.devices = pref.getAllDevices();
        this.students = users;
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selected_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final User user = students.get(position);
        holder.txtName.setText(user.getName());
        // Cleared first because a recycled row may still show the previous participant's vest.
        holder.txtEms.setText("");
        // There is no break, so if several devices point at the same user id, the last one in the
        // list names the row.
        for (Device device : devices) {
            if (device.getUserAsigned() != null && user.getId().equals(device.getUserAsigned().getId())) {
                holder.txtEms.setText(device.getNameUser());
            }
        }

        holder.txtRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Device device : devices) {
                    if (device.getUserAsigned() != null && user.getId().equals(device.getUserAsigned().getId())) {
                        // Clears both the user and the BLE link on every matching device, not only
                        // the first one.
                        device.setUserAsigned(null);
                        device.setDeviceBle(null);
                    }
                }
                // Saved before the fragment is told, so the stored list already shows the vest as
                // free when the selection changes.
                pref.saveDevices(devices);
                fragment.removeSelected(user);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView txtName;
        private TextView txtEms;
        private TextView txtRemove;

        public ViewHolder(View view) {
            super(view);
            txtName = view.findViewById(R.id.txtName);
            txtEms = view.findViewById(R.id.txtEms);
            txtRemove = view.findViewById(R.id.txtRemove);
        }
    }
}
