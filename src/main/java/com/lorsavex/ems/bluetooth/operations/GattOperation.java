package com.lorsavex.ems.bluetooth.operations;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * One step the GattManager runs on a connected device whose services are discovered.
 */
public abstract class GattOperation {

    /**
     * Its address keys the manager's connection map and matches callbacks to this operation.
     */
    private BluetoothDevice device;

    public GattOperation(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Starts the operation; false when it could not start, so the queue goes on at once.
     */
    public abstract boolean execute(BluetoothGatt gatt);

    /**
     * Whether the queue waits for the descriptor-write callback before the next operation.
     */
    public abstract boolean waitsForDescriptorWrite();
}
