/*
 * Builds one row per user from the list passed in, and checks each row against the devices read
 * from local preferences when the adapter is created. A user counts as selected when any stored
 * device's assigned user has the same id. Tapping the status text takes one of two paths. If the
 * text shows "selected", the adapter clears that user's devices, saves the whole device list and
 * tells the fragment to drop the user. Otherwise it asks the fragment to show the device choice
 * for that user. The row's state lives only in the status text, so the string set while binding
 * and the string compared on click must be the same resource.
 */
package com.lorsavex.ems.ui.local.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.ui.local.TrainingParticipantsLocalFragment;
import com.lorsavex.ems.utils.PreferencesManagerLocal;

import java.util.ArrayList;

/**
 * The local participant list. A row shows a stored user and, when a stored device is assigned to
 * that user (matched by id), the device name and its BLE sensor. The status "selected" releases
 * the user's vest; any other status opens the vest choice.
 */
public class ParticipantsLocalListAdapter extends RecyclerView.Adapter<ParticipantsLocalListAdapter.ViewHolder> {

    private ArrayList<User> students;
    private Context context;
    private PreferencesManagerLocal pref;
    /**
     * The release click edits these same Device objects in place and then saves this whole list
     * back to preferences, so this snapshot is what gets written.
     */
    private ArrayList<Device> devices;
    private TrainingParticipantsLocalFragment fragment;

    /**
     * The devices are read once, here; the fragment builds a new adapter after each change.
     */
    public ParticipantsLocalListAdapter(ArrayList<User> users, Context context, TrainingParticipantsLocalFragment fragment) {
        this.pref = PreferencesManagerLocal.getInstance(context);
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
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The listener is set again on every bind, so a recycled holder never keeps the previous
        // row's click. It uses the position captured at bind time.
        holder.txtStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check compares strings ignoring case. Any status text other than the
                // "selected" string, including the free text, leads to the device choice.
                if (holder.txtStatus.getText().toString().equalsIgnoreCase(context.getString(R.string.training_status_selected))) {
                    for (Device assignedDevice : devices) {
                        // Devices without an assigned user are skipped. Matching uses the user id
                        // with equals, not object identity, so a User loaded separately from the
                        // same store still matches.
                        if (assignedDevice.getUserAsigned() != null && students.get(position).getId().equals(assignedDevice.getUserAsigned().getId())) {
                            assignedDevice.setUserAsigned(null);
                            assignedDevice.setDeviceBle(null);
                            // Saving and notifying happen inside the loop. If two devices were
                            // assigned to the same user, the list is saved twice and
                            // removeSelected runs twice.
                            pref.saveDevices(devices);
                            fragment.removeSelected(students.get(position));
                        }
                    }
                } else {
                    fragment.showDevices(students.get(position), false);
                }
            }
        });

        // Each row is reset to the free state first. A recycled holder that last showed an
        // assigned vest would otherwise keep its vest name, status and sensor text.
        holder.txtEms.setVisibility(View.GONE);
        holder.txtStatus.setText(context.getString(R.string.local_status_free));
        holder.txtMaxForce.setText("");
        // When more than one device matches the user, the last match in list order sets the texts.
        for (Device device : devices) {
            if (device.getUserAsigned() != null && students.get(position).getId().equals(device.getUserAsigned().getId())) {
                holder.txtEms.setVisibility(View.VISIBLE);
                holder.txtEms.setText(device.getNameUser());
                holder.txtStatus.setText(context.getString(R.string.training_status_selected));
                // The txtMaxForce view shows the linked BLE sensor's address, or the maxforce
                // string when the device has no sensor.
                if (device.getDeviceBle() != null) {
                    holder.txtMaxForce.setText(device.getDeviceBle().getAddress());
                } else {
                    holder.txtMaxForce.setText(context.getString(R.string.training_maxforce));
                }
            }
        }

        holder.txtName.setText(students.get(position).getName());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_participant_local, parent, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView txtEms;
        private TextView txtStatus;
        private TextView txtName;
        private TextView txtMaxForce;

        public ViewHolder(View view) {
            super(view);
            txtStatus = view.findViewById(R.id.txtStatus);
            txtEms = view.findViewById(R.id.txtEms);
            txtName = view.findViewById(R.id.txtName);
            txtMaxForce = view.findViewById(R.id.txtMaxForce);
        }
    }
}
