package com.lorsavex.ems.ui;

import android.bluetooth.BluetoothDevice;

import com.lorsavex.ems.BaseActivity;
import com.lorsavex.ems.models.Device;

// SKELETON (compile only): [online] fills the screen, [ble] fills scanDevice/assignDevice.
public class MainActivity extends BaseActivity {

    public void setDeviceSelected(String name) {
    }

    public void scanDevice(Device device) {
    }

    public void assignDevice(BluetoothDevice deviceBle) {
    }
}
