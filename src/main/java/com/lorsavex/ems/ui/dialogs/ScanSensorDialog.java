/*
 * Runs a BLE scan while showing its results, and gives the listener at most one answer. show
 * creates the dialog under a fixed tag; onCreateDialog starts the scan and a timeout, or ends at
 * once with null when there is no scanner or no permission. Results go into a list shared with the
 * adapter, and a choice comes back through the static assign, which finds the dialog by tag.
 * Choice, empty timeout, cancel and destroy all go through end, which clears pending handler work,
 * stops the scan and hands on the result only while a listener is still set.
 */
package com.lorsavex.ems.ui.dialogs;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.ui.adapters.DeviceMaxForceAdapter;

import java.util.ArrayList;

/**
 * The BLE scan for a vest's force sensor. It lists the sensors found (a tap reaches the
 * activity's assignDevice, which calls assign) and hands the chosen one, or null when the list
 * is closed or the scan finds nothing, to the listener.
 */
public class ScanSensorDialog extends DialogFragment {

    private static final String TAG = ScanSensorDialog.class.getSimpleName();
    /**
     * Milliseconds for postDelayed, so the scan runs for up to 10 seconds.
     */
    private static final long SCAN_PERIOD = 10000;

    public interface OnSensorListener {
        void onSensor(Device device, BluetoothDevice sensor);
    }

    private Device device;
    private OnSensorListener listener;
    /**
     * Shared by reference with the adapter, so each add needs a notify on the adapter.
     */
    private ArrayList<BluetoothDevice> sensors = new ArrayList<>();
    private DeviceMaxForceAdapter adapter;
    private BluetoothLeScanner scanner;
    /**
     * Made with the thread that builds the fragment, so posted runnables run on that thread's
     * looper.
     */
    private Handler handler = new Handler();

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A scan reports the same device many times; contains keeps one row per device.
            if (!sensors.contains(result.getDevice())) {
                sensors.add(result.getDevice());
                adapter.notifyItemInserted(sensors.size() - 1);
            }
        }
    };

    private Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // The sensors found stay listed to be chosen.
            scanner.stopScan(scanCallback);
            if (sensors.isEmpty()) {
                // With nothing found the dialog ends with null; with results it stays open until a
                // choice or a cancel.
                assign(null);
            }
        }
    };

    public static void show(FragmentActivity activity, Device device, OnSensorListener listener) {
        ScanSensorDialog dialog = new ScanSensorDialog();
        dialog.device = device;
        dialog.listener = listener;
        dialog.show(activity.getSupportFragmentManager(), TAG);
    }

    public static void assign(FragmentActivity activity, BluetoothDevice sensor) {
        // The lookup by tag finds the dialog opened by show; if it is gone, the choice is dropped.
        ScanSensorDialog dialog = (ScanSensorDialog) activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (dialog != null) {
            dialog.assign(sensor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored with a re-created activity: its listener is gone, so it goes away unseen.
        if (listener == null) {
            setShowsDialog(false);
            // The state-loss variant lets the dismiss go through even if the activity state is
            // already saved.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new DeviceMaxForceAdapter(sensors, getActivity());
        list.setAdapter(adapter);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        scanner = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // From VERSION_CODES.S on, the scan needs the Bluetooth scan and connect permissions;
        // earlier releases need fine location instead.
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            // Asked for the next scan; this one goes on without a sensor.
            ActivityCompat.requestPermissions(getActivity(), permissions, 0);
            scanner = null;
        }
        if (scanner == null) {
            // Bluetooth is off or missing, or not allowed yet.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    assign(null);
                }
            });
        } else {
            scanner.startScan(scanCallback);
            handler.postDelayed(timeout, SCAN_PERIOD);
        }
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.scan_sensor_title).setView(list).create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel by back or an outside touch hands null to the listener.
        end(null);
    }

    @Override
    public void onDestroy() {
        // Gone with its activity: the scan stops, nothing is handed on.
        listener = null;
        end(null);
        super.onDestroy();
    }

    private void assign(BluetoothDevice sensor) {
        end(sensor);
        // end runs first, so the listener has the sensor before dismissal; onDestroy calls end
        // again later, but the listener is null by then and is not called twice.
        dismissAllowingStateLoss();
    }

    private void end(BluetoothDevice sensor) {
        handler.removeCallbacksAndMessages(null);
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        if (listener != null) {
            OnSensorListener onSensorListener = listener;
            // Cleared before the call, so a re-entry into end from inside the listener, or the
            // later onDestroy, finds no listener.
            listener = null;
            onSensorListener.onSensor(device, sensor);
        }
    }
}
