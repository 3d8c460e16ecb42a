package com.lorsavex.ems.ui.local;

import android.bluetooth.BluetoothDevice;

import com.lorsavex.ems.BaseActivity;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.ui.dialogs.ScanSensorDialog;

// SKELETON (compile only): [local] fills the screen, [ble] fills scanDevice/assignDevice.
public class MainLocalActivity extends BaseActivity {

    public void scanDevice(Device device) {
        ScanSensorDialog.show(this, device, new ScanSensorDialog.OnSensorListener() {
            @Override
            public void onSensor(Device device, BluetoothDevice sensor) {
                // [local] hands it to the participants fragment: trainingParticipantsLocalFragment.updateMaxForceAssigment(device, sensor);
            }
        });
    }

    public void assignDevice(BluetoothDevice deviceBle) {
        ScanSensorDialog.assign(this, deviceBle);
    }
}
