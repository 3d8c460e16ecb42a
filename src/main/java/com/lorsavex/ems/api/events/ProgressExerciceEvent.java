package com.lorsavex.ems.api.events;

/**
 * A vest's session progress: seconds left, whether it is stimulating or pausing, ms into that
 * phase, and the vest's index in the server's vest list.
 */
public class ProgressExerciceEvent {
    /**
     * Seconds left in the session, the same unit as Training's session time.
     */
    private int time;
    private boolean estimulating;
    private int estimulationMs;
    /**
     * A position in the server's vest list, not a UID, so subscribers look the vest up by index.
     */
    private int vestIndex;

    public ProgressExerciceEvent(int time, boolean estimulating, int estimulationMs, int vestIndex) {
        this.time = time;
        this.estimulating = estimulating;
        this.estimulationMs = estimulationMs;
        this.vestIndex = vestIndex;
    }

    public int getTime() { return time; }
    public boolean isEstimulating() { return estimulating; }
    public int getEstimulationMs() { return estimulationMs; }
    public int getVestIndex() { return vestIndex; }
}
