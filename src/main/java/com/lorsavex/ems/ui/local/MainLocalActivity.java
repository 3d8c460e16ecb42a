package com.lorsavex.ems.ui.local;

import android.bluetooth.BluetoothDevice;

import com.lorsavex.ems.BaseActivity;
import com.lorsavex.ems.models.Device;

// SKELETON (compile only): [local] fills the screen, [ble] fills scanDevice/assignDevice.
public class MainLocalActivity extends BaseActivity {

    public void scanDevice(Device device) {
    }

    public void assignDevice(BluetoothDevice deviceBle) {
    }
}
