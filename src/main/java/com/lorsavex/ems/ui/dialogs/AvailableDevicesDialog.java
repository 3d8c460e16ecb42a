package com.lorsavex.ems.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.ui.adapters.AvailableDevicesAdapter;
import com.lorsavex.ems.ui.local.TrainingParticipantsLocalFragment;
import com.lorsavex.ems.ui.training.TrainingParticipantsFragment;
import com.lorsavex.ems.utils.PreferencesManager;
import com.lorsavex.ems.utils.PreferencesManagerLocal;

import java.util.ArrayList;

/**
 * The stored devices for a user to take. serverType 0 is online mode (PreferencesManager,
 * TrainingParticipantsFragment), 1 local mode (PreferencesManagerLocal,
 * TrainingParticipantsLocalFragment). After each assignment the fragment rebuilds its selection;
 * then a demo starts, or the chosen vest's force sensor is looked for. A button closes it.
 */
public class AvailableDevicesDialog extends DialogFragment {

    /**
     * Set only by newInstance and not kept in the arguments, so they hold only for an instance
     * built there.
     */
    private boolean isDemo;
    private User user;
    private int serverType;
    private ArrayList<Device> devices;
    private AvailableDevicesAdapter adapter;

    public static AvailableDevicesDialog newInstance(boolean isDemo, User user, int serverType) {
        AvailableDevicesDialog dialog = new AvailableDevicesDialog();
        dialog.isDemo = isDemo;
        dialog.user = user;
        dialog.serverType = serverType;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 0 reads the online store; any other value reads the local one.
        if (serverType == 0) {
            devices = PreferencesManager.getInstance(getActivity()).getAllDevices();
        } else {
            devices = PreferencesManagerLocal.getInstance(getActivity()).getAllDevices();
        }
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets this dialog so it can call updateAssignments after it saves.
        adapter = new AvailableDevicesAdapter(devices, getActivity(), user, this);
        list.setAdapter(adapter);
        return new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.devices_title, user.getName()))
                .setView(list).setNegativeButton(R.string.devices_close, null).create();
    }

    public int getServerType() {
        return serverType;
    }

    /**
     * Called by the adapter after it assigned a device to the user and saved the list.
     */
    public void updateAssignments() {
        // The rows are redrawn first, so the new assignment shows while the dialog stays open.
        adapter.notifyDataSetChanged();
        Device chosen = null;
        // There is no break, so if several devices name this user the last one wins. chosen stays
        // null when none does.
        for (Device device : devices) {
            if (user.equals(device.getUserAsigned())) {
                chosen = device;
            }
        }
        if (serverType == 0) {
            // This needs the participants fragment in this fragment manager, because fragment()
            // returns null when none is there.
            TrainingParticipantsFragment fragment = fragment(TrainingParticipantsFragment.class);
            fragment.updateList();
            // A demo closes the dialog before it starts. Otherwise the dialog stays open and the
            // scan for the chosen device starts, which may be null.
            if (isDemo) {
                dismiss();
                fragment.startDemo();
            } else {
                fragment.scanDevice(chosen);
            }
        } else {
            TrainingParticipantsLocalFragment fragment = fragment(TrainingParticipantsLocalFragment.class);
            fragment.updateList();
            if (isDemo) {
                dismiss();
                fragment.startDemo();
            } else {
                fragment.scanDevice(chosen);
            }
        }
    }

    /** The participants fragment that showed this dialog, in the same fragment manager. */
    private <T> T fragment(Class<T> type) {
        // The first fragment of the type in the manager's list is returned.
        for (Fragment fragment : getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }
}
