/*
 * Holds a user mapped from JSON by Gson's @SerializedName keys, either the logged-in staff member
 * with tokens, configuration and permissions, or a student with per-training corporal zones.
 * Identity rests on the id alone, through equals and hashCode, so a user from another response
 * matches one already held in a list or hash set. The selected flag is local list state and is
 * never written out.
 */
package com.lorsavex.ems.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A staff member (login, /me) or a student (participant lists). Two users are equal when their
 * ids are, so users coming back from a training match the ones in the lists.
 */
public class User implements Serializable {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("image")
    private String image;
    @SerializedName("block")
    private boolean block;
    @SerializedName("notify")
    private boolean notify;
    @SerializedName("message")
    private String message;
    @SerializedName("corporal_zones")
    private ArrayList<CorporalZone> corporalZones;
    @SerializedName("access_token")
    private String accesToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("configuration")
    private Configuration configuration;
    @SerializedName("permissions")
    private Permissions userPmissions;

    /**
     * Transient, so Java serialization and Gson both skip it, and a deserialized user always
     * starts unselected.
     */
    private transient boolean selected;

    /**
     * Starts with an empty zone list rather than null. The other fields stay null or false until a
     * response fills them.
     */
    public User(String name, String id) {
        this.name = name;
        this.id = id;
        this.corporalZones = new ArrayList<>();
    }

    /**
     * Keeps the list passed in as it is, so later changes to it show here; null is allowed, since
     * getCorporalZone checks for it.
     */
    public User(String name, String lastName, String id, ArrayList<CorporalZone> corporalZones) {
        this.name = name;
        this.lastName = lastName;
        this.id = id;
        this.corporalZones = corporalZones;
    }

    /**
     * The zone entry saved for the training with that id, or null.
     */
    public CorporalZone getCorporalZone(String idTraining) {
        // The first zone whose id equals idTraining wins, and zones with a null id are skipped.
        // With zone ids "7" and "9", asking for "9" returns the second zone; asking for "3" falls
        // through to null.
        if (corporalZones != null) {
            for (CorporalZone zone : corporalZones) {
                if (zone.getId() != null && zone.getId().equals(idTraining)) {
                    return zone;
                }
            }
        }
        return null;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getLastName() { return lastName; }
    public String getImage() { return image; }
    public boolean isBlock() { return block; }
    public boolean isNotify() { return notify; }
    public String getMessage() { return message; }
    public ArrayList<CorporalZone> getCorporalZones() { return corporalZones; }
    public void setCorporalZone(ArrayList<CorporalZone> corporalZones) { this.corporalZones = corporalZones; }
    public String getAccesToken() { return accesToken; }
    public String getRefreshToken() { return refreshToken; }
    public Configuration getConfiguration() { return configuration; }
    public Permissions getUserPmissions() { return userPmissions; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }

    @Override
    public boolean equals(Object o) {
        // A user whose id is null equals no other user. The instanceof check also accepts
        // subclasses.
        return o instanceof User && id != null && id.equals(((User) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals, so equal ids give equal hashes; a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    /**
     * The staff member's settings: colour code (ColorTheme.GREEN..GREY) and unit of length.
     */
    public static class Configuration implements Serializable {
        @SerializedName("color")
        private int color;
        @SerializedName("unit_of_length")
        private String unitLength;

        public int getColor() { return color; }
        public String getUnitLength() { return unitLength; }
    }

    /**
     * What the staff member may do; time_global lets them change the global session time.
     */
    public static class Permissions implements Serializable {
        @SerializedName("time_global")
        private boolean timeGlobal;

        public boolean isTimeGlobal() { return timeGlobal; }
    }
}
