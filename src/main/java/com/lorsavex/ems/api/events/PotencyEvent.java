package com.lorsavex.ems.api.events;

/**
 * The main potency set with a vest's own buttons.
 */
public class PotencyEvent {
    private String uid;
    /**
     * The new main potency, level 0 in the vest's Training.
     */
    private int potency;

    public PotencyEvent(String uid, int potency) {
        this.uid = uid;
        this.potency = potency;
    }

    public String getUid() { return uid; }
    public int getPotency() { return potency; }
}
