/*
 * Receives a changed characteristic along with the address of the sensor it came from.
 */
package com.lorsavex.ems.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicChangeListener {
    void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic);
}
