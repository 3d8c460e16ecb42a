/*
 * Lists devices as rows, each with a name and a status LED, and lets a tap assign the dialog's
 * user to a device. Tapping a row that already has a user, or that is not available, only shows a
 * toast. Otherwise the device entry is changed in the shared list and the whole list is saved, to
 * the local preferences store when the dialog's server type is 1 and to the other store for any
 * other value. Then the dialog is asked to refresh its assignments. Both the click check and the
 * LED choice test for an assigned user before availability, so an assigned device always reads as
 * assigned.
 */
package com.lorsavex.ems.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.ui.dialogs.AvailableDevicesDialog;
import com.lorsavex.ems.utils.PreferencesManager;
import com.lorsavex.ems.utils.PreferencesManagerLocal;

import java.util.ArrayList;

public class AvailableDevicesAdapter extends RecyclerView.Adapter<AvailableDevicesAdapter.ViewHolder> {

    //Context
    private Context context;
    //Preferences
    private PreferencesManager pref;
    //List Devices
    private ArrayList<Device> devices;
    //User selected
    private User user;

    //Dialog Devices
    private AvailableDevicesDialog dialog;

    /**
     * The list reference is stored, not copied, so the assignment made on click changes the
     * caller's own Device objects and list.
     */
    public AvailableDevicesAdapter(ArrayList<Device> devices, Context context, User user, AvailableDevicesDialog dialog) {
        // This store is fetched once here and used only when the dialog's server type is not 1.
        pref = PreferencesManager.getInstance(context);
        this.devices = devices;
        this.context = context;
        this.user = user;
        this.dialog = dialog;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The listener captures the position from this bind and reads the device at that index
        // only when the row is clicked.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: a device that is both assigned and unavailable gets the assigned
                // message, not the unavailable one.
                if (devices.get(position).getUserAsigned() != null) {
                    Toast.makeText(context, context.getString(R.string.device_asigned), Toast.LENGTH_SHORT).show();
                } else if (!devices.get(position).isAvailable()) {
                    Toast.makeText(context, context.getString(R.string.device_no_available), Toast.LENGTH_SHORT).show();
                } else {
                    // The user is set on the device before saving, so the saved list already holds
                    // the new assignment.
                    devices.get(position).setUserAsigned(user);
                    // Server type 1 selects the local preferences store; every other value selects
                    // the store held in pref.
                    if (dialog.getServerType() == 1) {
                        PreferencesManagerLocal.getInstance(context).saveDevices(devices);
                    } else {
                        pref.saveDevices(devices);
                    }
                    // Called only after the save, so the dialog refreshes from data that has
                    // already been stored.
                    dialog.updateAssignments();
                }
            }
        });

        holder.txtName.setText(devices.get(position).getNameUser());

        holder.imgStatus.setVisibility(View.VISIBLE);
        // The same order as the click check: assigned wins over available, and unavailable is the
        // fallback.
        if (devices.get(position).getUserAsigned() != null) {
            holder.imgStatus.setImageResource(R.drawable.ic_led_assigned);
        } else if (devices.get(position).isAvailable()) {
            holder.imgStatus.setImageResource(R.drawable.ic_led_available);
        } else {
            holder.imgStatus.setImageResource(R.drawable.ic_led_not_available);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        return new ViewHolder(itemView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View mView;

        private TextView txtName;
        private ImageView imgStatus;

        public ViewHolder(View v) {
            super(v);
            mView = v;

            txtName = mView.findViewById(R.id.txtName);
            imgStatus = mView.findViewById(R.id.imgStatus);
        }
    }
}
