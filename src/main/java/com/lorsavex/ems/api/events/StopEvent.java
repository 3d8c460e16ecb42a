package com.lorsavex.ems.api.events;

/**
 * A vest's own stop button was pressed.
 */
public class StopEvent {
    /**
     * Identifies the vest by the UID it announces, not by an index.
     */
    private String uid;

    public StopEvent(String uid) {
        this.uid = uid;
    }

    public String getUid() { return uid; }
}
