/*
 * Value holder for one vest's status report, keyed by the vest's uid. All three fields are set
 * once in the constructor and only read afterwards, since there are no setters.
 */
package com.lorsavex.ems.api.events;

/**
 * A vest's battery (%) and firmware version.
 */
public class DeviceStatusEvent {
    private String uid;
    private int batery;
    private String firmwareVersion;

    public DeviceStatusEvent(String uid, int batery, String firmwareVersion) {
        this.uid = uid;
        this.batery = batery;
        this.firmwareVersion = firmwareVersion;
    }

    public String getUid() { return uid; }
    public int getBatery() { return batery; }
    public String getFirmwareVersion() { return firmwareVersion; }
}
