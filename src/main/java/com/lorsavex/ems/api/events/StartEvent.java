package com.lorsavex.ems.api.events;

/**
 * A vest's own start button was pressed.
 */
public class StartEvent {
    /**
     * Identifies the vest by the UID it announces, not by an index.
     */
    private String uid;

    public StartEvent(String uid) {
        this.uid = uid;
    }

    public String getUid() { return uid; }
}
