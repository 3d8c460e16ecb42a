/*
 * Shows a training's participants as list rows and lets the user assign or release a device for
 * each one. The device list is read once from PreferencesManager when the adapter is built, and
 * both binding and the click handler use it. Binding reads it to decide what each row shows. A
 * click on the status text either clears the matching devices, saves the list and tells the
 * fragment, or asks the fragment to show devices for that participant. Rows are either a user type
 * or a loading type, picked per position in getItemViewType.
 */
package com.lorsavex.ems.ui.training.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.ui.training.TrainingParticipantsFragment;
import com.lorsavex.ems.utils.ImageUtils;
import com.lorsavex.ems.utils.PreferencesManager;

import java.util.ArrayList;

public class ParticipantsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list passed in by the caller; its size is the row count, and binding and clicks read
     * entries from it by position.
     */
    private ArrayList<User> students;
    private Context context;
    private PreferencesManager pref;
    /**
     * Loaded once in the constructor; entries are changed in place when a participant is released,
     * and then the whole list is saved back.
     */
    private ArrayList<Device> devices;
    private TrainingParticipantsFragment fragment;

    /**
     * View type values returned by getItemViewType and checked in onCreateViewHolder to pick the
     * layout.
     */
    private static final int TYPE_LOADING = 1;
    private static final int TYPE_USER = 0;

    public ParticipantsListAdapter(ArrayList<User> users, Context context, TrainingParticipantsFragment fragment) {
        this.pref = PreferencesManager.getInstance(context);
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
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolder) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            // A new listener is set on every bind, so a recycled row replaces the one from its
            // earlier position; it reads the participant at the position captured here.
            viewHolder.txtStatus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The choice rests on the status text set further down in this method: the
                    // selected label means release, and any other text means pick a device.
                    if (viewHolder.txtStatus.getText().toString().equalsIgnoreCase(context.getString(R.string.training_status_selected))) {
                        for (Device assignedDevice : devices) {
                            // Every device assigned to this participant is cleared, and the save
                            // and removeSelected run once per match, so two matching devices give
                            // two saves and two fragment calls.
                            if (assignedDevice.getUserAsigned()!=null && students.get(position).getId().equals(assignedDevice.getUserAsigned().getId())) {
                                assignedDevice.setUserAsigned(null);
                                assignedDevice.setDeviceBle(null);
                                pref.saveDevices(devices);
                                fragment.removeSelected(students.get(position));
                            }
                        }
                    } else {
                        fragment.showDevices(students.get(position), false);
                    }
                }
            });

            // When no device matches, the row shows no ems or force text and the available status.
            viewHolder.txtEms.setVisibility(View.GONE);
            viewHolder.txtStatus.setText(context.getString(R.string.training_status_available));
            viewHolder.txtMaxForce.setText("");
            // If more than one device is assigned to the participant, the later one in the list
            // sets the texts last and is what the row shows.
            for (Device device : devices) {
                if (device.getUserAsigned() != null && students.get(position).getId().equals(device.getUserAsigned().getId())) {
                    viewHolder.txtEms.setVisibility(View.VISIBLE);
                    viewHolder.txtEms.setText(device.getNameUser());
                    viewHolder.txtStatus.setText(context.getString(R.string.training_status_selected));
                    // The force text shows the BLE address when a BLE device is attached,
                    // otherwise the max force label.
                    if (device.getDeviceBle() != null) {
                        viewHolder.txtMaxForce.setText(device.getDeviceBle().getAddress());
                    } else {
                        viewHolder.txtMaxForce.setText(context.getString(R.string.training_maxforce));
                    }
                }
            }

            // Example: name and last name give "name last"; a null or empty last name shows the
            // name alone.
            if(students.get(position).getLastName()!=null && !students.get(position).getLastName().equals("")){
                viewHolder.txtName.setText(students.get(position).getName()+" "+students.get(position).getLastName());
            }else{
                viewHolder.txtName.setText(students.get(position).getName());
            }

            if (students.get(position).getImage()!=null) {
                // The image field holds a path that is appended to the host string. When it is
                // null, the default picture is shown.
                ImageUtils.loadImageFromUrl(viewHolder.imgUser, "https://api.fitcloud.example" + students.get(position).getImage());
            } else {
                viewHolder.imgUser.setImageResource(R.drawable.img_user_default);
            }
        } else {
            ((ViewLoading) holder).progressBar.setIndeterminate(true);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress, parent, false);
            return new ViewLoading(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_participant_list, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is not an instance of User, so a null in the list gives a loading row, and
        // every non-null entry gives a user row.
        if (students.get(position) instanceof User) {
            return TYPE_USER;
        } else {
            return TYPE_LOADING;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private static View mView;
        private TextView txtEms;
        private TextView txtStatus;
        private TextView txtName;
        private TextView txtMaxForce;
        private ImageView imgUser;

        /**
         * Looks up the row's views once so that each bind can set them without searching the
         * layout again.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;

            txtStatus = mView.findViewById(R.id.txtStatus);
            txtEms = mView.findViewById(R.id.txtEms);
            txtName = mView.findViewById(R.id.txtName);
            imgUser = mView.findViewById(R.id.imgUser);
            txtMaxForce = mView.findViewById(R.id.txtMaxForce);
        }
    }

    public static class ViewLoading extends RecyclerView.ViewHolder {
        public final ProgressBar progressBar;

        public ViewLoading(View view) {
            super(view);

            progressBar = view.findViewById(R.id.progressBar);
        }
    }
}
