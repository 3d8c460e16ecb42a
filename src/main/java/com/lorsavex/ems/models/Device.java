package com.lorsavex.ems.models;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

/**
 * A vest as the participant screens list it: the UID and name it announces, the name shown to
 * the user and its maximum potency (from the API in online mode), whether it can be taken, the
 * user it is assigned to and the BLE force sensor paired with it. The sensor is kept by its
 * address, so it survives saving the device to preferences.
 */
public class Device implements Serializable {

    private String uidString;
    private String name;
    private String nameUser;
    private int potency;
    private boolean available;
    private User userAsigned;
    private String deviceBleAddress;
    /**
     * Not serialized. getDeviceBle rebuilds it from the saved address.
     */
    private transient BluetoothDevice deviceBle;
    /**
     * Not serialized, so a restored device reads false until it is set again.
     */
    private transient boolean deviceBleConnected;

    /**
     * An empty device with no sensor. Training.copyTraining uses one when the source has no
     * device.
     */
    public Device() {
    }

    public Device(String uidString, String name, String nameUser, int potency, boolean available) {
        this.uidString = uidString;
        this.name = name;
        this.nameUser = nameUser;
        this.potency = potency;
        this.available = available;
    }

    public BluetoothDevice getDeviceBle() {
        // Rebuilt on first use after deserialization. Stays null when no sensor was paired.
        if (deviceBle == null && deviceBleAddress != null) {
            deviceBle = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceBleAddress);
        }
        return deviceBle;
    }

    public void setDeviceBle(BluetoothDevice deviceBle) {
        this.deviceBle = deviceBle;
        // The address is kept in step with the device so the pairing survives serialization.
        // Passing null clears both.
        this.deviceBleAddress = deviceBle == null ? null : deviceBle.getAddress();
    }

    public String getUidString() { return uidString; }
    public String getName() { return name; }
    public String getNameUser() { return nameUser; }
    public int getPotency() { return potency; }
    public boolean isAvailable() { return available; }
    public User getUserAsigned() { return userAsigned; }
    public void setUserAsigned(User userAsigned) { this.userAsigned = userAsigned; }
    public boolean isDeviceBleConnected() { return deviceBleConnected; }
    public void setDeviceBleConnected(boolean deviceBleConnected) { this.deviceBleConnected = deviceBleConnected; }
}
