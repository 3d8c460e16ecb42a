/*
 * Holds the local-mode screen together. onCreate merges the server's vests into the stored
 * devices, listens for "NewMessage" broadcasts to merge again, and shows the participants fragment
 * first. Two fragment instances are made once per onCreate and swapped into the content container
 * by the drawer entries. The activity also links the participants fragment and ScanSensorDialog:
 * scanDevice opens the scan and routes its result back to the fragment, and assignDevice forwards
 * a tapped sensor to the open dialog.
 */
package com.lorsavex.ems.ui.local;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.lorsavex.ems.BaseActivity;
import com.lorsavex.ems.EmsApp;
import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.server.Vest;
import com.lorsavex.ems.ui.dialogs.ScanSensorDialog;
import com.lorsavex.ems.utils.CustomDrawer;
import com.lorsavex.ems.utils.PreferencesManagerLocal;

import java.util.ArrayList;

/**
 * Local mode's main screen: the drawer panel switches the content between the participants
 * (training) and the students screens. The vests the server learns are kept as the local devices.
 */
public class MainLocalActivity extends BaseActivity {

    private CustomDrawer drawer;
    private TrainingParticipantsLocalFragment trainingParticipantsLocalFragment;
    private StudentsLocalFragment studentsLocalFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_local);

        // Runs before the receiver is registered, so the vests already known are stored before any
        // broadcast starts another merge.
        saveVests();
        // Paired with the unregister in onDestroy over the activity's life.
        registerReceiver(myServerReciver, new IntentFilter("NewMessage"));

        drawer = findViewById(R.id.drawer);
        trainingParticipantsLocalFragment = new TrainingParticipantsLocalFragment();
        studentsLocalFragment = new StudentsLocalFragment();
        // Switching later reuses these same fragment objects; replace removes whichever one was
        // shown before.
        showFragment(trainingParticipantsLocalFragment);

        findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.START);
            }
        });
        findViewById(R.id.txtTraining).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(trainingParticipantsLocalFragment);
            }
        });
        findViewById(R.id.txtStudents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(studentsLocalFragment);
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(myServerReciver);
        super.onDestroy();
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        // The drawer closes after each switch, including the first one made in onCreate.
        drawer.closeDrawers();
    }

    /**
     * Adds each vest the server has learned and that is not stored yet as an available device.
     */
    private void saveVests() {
        PreferencesManagerLocal prefLocal = PreferencesManagerLocal.getInstance(this);
        ArrayList<Device> devices = prefLocal.getAllDevices();
        for (Vest vest : EmsApp.getData().getVests()) {
            boolean stored = false;
            for (Device device : devices) {
                // Matches by UID only. Vests added earlier in this loop are already in devices, so
                // two vests with the same UID give a single entry.
                stored = stored || device.getUidString().equals(vest.UID);
            }
            if (!stored) {
                devices.add(new Device(vest.UID, vest.getname(), vest.getname(), 100, true));
            }
        }
        // The whole list is saved on each call, whether or not anything was added.
        prefLocal.saveDevices(devices);
    }

    // A vest joined the server: it is told and kept.
    private BroadcastReceiver myServerReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the broadcast's message text first, then merges the vests again.
            Toast.makeText(MainLocalActivity.this, intent.getStringExtra("MESSAGE_STRING"), Toast.LENGTH_SHORT).show();
            saveVests();
        }
    };

    public void scanDevice(Device device) {
        ScanSensorDialog.show(this, device, new ScanSensorDialog.OnSensorListener() {
            @Override
            public void onSensor(Device device, BluetoothDevice sensor) {
                // The sensor may be null when the scan found nothing, was cancelled or could not
                // run; device is the one passed to scanDevice.
                trainingParticipantsLocalFragment.updateMaxForceAssigment(device, sensor);
            }
        });
    }

    public void assignDevice(BluetoothDevice deviceBle) {
        // With no scan dialog open, the tapped sensor is dropped.
        ScanSensorDialog.assign(this, deviceBle);
    }
}
