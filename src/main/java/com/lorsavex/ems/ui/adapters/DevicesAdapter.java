/*
 * Lists plain device strings as rows using the same item_device layout as the assignment list. A
 * tap passes the row's string to MainActivity.setDeviceSelected. Because that call casts the
 * context, this adapter only works when it is built with a MainActivity context.
 */
package com.lorsavex.ems.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.ui.MainActivity;

import java.util.ArrayList;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {

    //Context
    private Context context;
    //List Devices
    private ArrayList<String> devices;

    public DevicesAdapter(ArrayList<String> devices, Context context) {
        this.devices = devices;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The cast in the click handler throws ClassCastException on click if the context given to
        // the constructor is not a MainActivity.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).setDeviceSelected(devices.get(position));
            }
        });

        holder.txtName.setText(devices.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        return new ViewHolder(itemView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View mView;

        private TextView txtName;

        public ViewHolder(View v) {
            super(v);
            mView = v;

            txtName = mView.findViewById(R.id.txtName);
        }
    }
}
