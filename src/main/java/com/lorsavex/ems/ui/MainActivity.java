package com.lorsavex.ems.ui;

import android.bluetooth.BluetoothDevice;

import com.lorsavex.ems.BaseActivity;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.ui.dialogs.ScanSensorDialog;

// SKELETON (compile only): [online] fills the screen, [ble] fills scanDevice/assignDevice.
public class MainActivity extends BaseActivity {

    public void setDeviceSelected(String name) {
    }

    public void scanDevice(Device device) {
        ScanSensorDialog.show(this, device, new ScanSensorDialog.OnSensorListener() {
            @Override
            public void onSensor(Device device, BluetoothDevice sensor) {
                // [online] hands it to the participants fragment: trainingParticipantsFragment.updateMaxForceAssigment(device, sensor);
            }
        });
    }

    public void assignDevice(BluetoothDevice deviceBle) {
        ScanSensorDialog.assign(this, deviceBle);
    }
}
