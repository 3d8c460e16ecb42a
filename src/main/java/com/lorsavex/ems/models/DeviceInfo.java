package com.lorsavex.ems.models;

import com.google.gson.annotations.SerializedName;

/**
 * What the API knows of one vest (POST /ems/1/machines): its id (the UID the vest announces),
 * the name shown to the user, its maximum potency and whether it may be used.
 */
public class DeviceInfo {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("potency")
    private int potency;
    /**
     * Missing keys leave potency 0 and available false.
     */
    @SerializedName("available")
    private boolean available;

    public String getId() { return id; }
    public String getName() { return name; }
    public int getPotency() { return potency; }
    public boolean isAvailable() { return available; }
}
