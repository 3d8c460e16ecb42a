/*
 * Lists Bluetooth devices, each with its name and hardware address. A device with a null or empty
 * name shows a placeholder string instead. A tap hands the BluetoothDevice to the hosting screen's
 * assignDevice. The host is found by checking the context's type against two activity classes, and
 * a click in any other context does nothing.
 */
package com.lorsavex.ems.ui.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.ui.MainActivity;
import com.lorsavex.ems.ui.local.MainLocalActivity;

import java.util.ArrayList;

public class DeviceMaxForceAdapter extends RecyclerView.Adapter<DeviceMaxForceAdapter.ViewHolder> {

    //Context
    private Context context;
    //List Devices
    private ArrayList<BluetoothDevice> devices;

    public DeviceMaxForceAdapter(ArrayList<BluetoothDevice> devices, Context context) {
        this.devices = devices;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context passed to the constructor decides where the device goes, and a
                // context of neither type ignores the click.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).assignDevice(devices.get(position));
                } else if (context instanceof MainLocalActivity) {
                    ((MainLocalActivity) context).assignDevice(devices.get(position));
                }
            }
        });

        // A device with a null name and one with a zero-length name are handled alike: both show
        // the device_no_name placeholder.
        if (devices.get(position).getName() != null && devices.get(position).getName().length() > 0) {
            holder.txtName.setText(devices.get(position).getName());
        } else {
            holder.txtName.setText(context.getString(R.string.device_no_name));
        }

        holder.txtAdress.setText(devices.get(position).getAddress());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_maxforce, parent, false);
        return new ViewHolder(itemView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View mView;

        private TextView txtName;
        private TextView txtAdress;

        public ViewHolder(View v) {
            super(v);
            mView = v;

            txtName = mView.findViewById(R.id.txtName);
            txtAdress = mView.findViewById(R.id.txtAdress);
        }
    }
}
