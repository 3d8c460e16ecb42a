/*
 * Shows the selected users by name, each with a remove control. On click the adapter reads the
 * devices from preferences again and clears the user and sensor on every device assigned to that
 * user id. It then saves the list once and asks the fragment to remove the user. The user list is
 * the reference passed to the constructor, so the fragment's own changes to it show after a
 * refresh.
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
 * The selected users (those with a vest); the remove control releases the user's vest.
 */
public class SelectedLocalListAdapter extends RecyclerView.Adapter<SelectedLocalListAdapter.ViewHolder> {

    private ArrayList<User> students;
    private PreferencesManagerLocal pref;
    private TrainingParticipantsLocalFragment fragment;

    public SelectedLocalListAdapter(ArrayList<User> users, Context context, TrainingParticipantsLocalFragment fragment) {
        this.pref = PreferencesManagerLocal.getInstance(context);
        this.students = users;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.txtName.setText(students.get(position).getName());
        holder.txtRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user comes from the position captured when the row was bound.
                User user = students.get(position);
                // The list is read fresh at click time rather than at construction, so device
                // assignments saved elsewhere since this adapter was built are not overwritten by
                // an older list.
                ArrayList<Device> devices = pref.getAllDevices();
                for (Device device : devices) {
                    if (device.getUserAsigned() != null && user.getId().equals(device.getUserAsigned().getId())) {
                        device.setUserAsigned(null);
                        device.setDeviceBle(null);
                    }
                }
                // The save and the removeSelected call run even when no device matched, for
                // example when the vest was already released on the other list.
                pref.saveDevices(devices);
                fragment.removeSelected(user);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selected_local, parent, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView txtName;
        private TextView txtRemove;

        public ViewHolder(View view) {
            super(view);
            txtName = view.findViewById(R.id.txtName);
            txtRemove = view.findViewById(R.id.txtRemove);
        }
    }
}
