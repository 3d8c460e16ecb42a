/*
 * Carries the vest list the API described as one event; the list is kept as given, not copied.
 */
package com.lorsavex.ems.api.events;

import com.lorsavex.ems.models.DeviceInfo;

import java.util.ArrayList;

public class DeviceInfoEvent {
    private ArrayList<DeviceInfo> devices;

    public DeviceInfoEvent(ArrayList<DeviceInfo> devices) {
        this.devices = devices;
    }

    public ArrayList<DeviceInfo> getDevices() { return devices; }
}
