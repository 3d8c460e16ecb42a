/*
 * Serves both as the program read from the API and as one participant's working copy during a
 * session. copyTraining gives each copy its own level and chronaxy arrays while sharing its user
 * and device. Levels and chronaxies live in eleven-slot arrays whose slot 0 is the main potency,
 * and getLevels and getChronaxys cut out slots 1..10. setLevel and setChronaxy raise changeLevel
 * when a value differs, whereas the named per-zone setters write the arrays without raising it.
 * getMain flattens the program values into one int array by fixed index.
 */
package com.lorsavex.ems.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A training program, and during a session one participant's copy of it. Level 0 is the main
 * potency; levels and chronaxies 1..10 are the zones: leg 1, glu 2, lum 3, sho 4, dor 5, abs 6,
 * pec 7, bic 8, aux 9, aux2 10. Times are in ms, the session time in seconds.
 */
public class Training implements Serializable {

    /**
     * Indexes into the eleven-slot arrays; 0 is kept for the main potency, so AUX2 = 10 is the
     * last valid index.
     */
    public static final int LEG = 1, GLU = 2, LUM = 3, SHO = 4, DOR = 5, ABS = 6, PEC = 7, BIC = 8, AUX = 9, AUX2 = 10;

    @SerializedName("id")
    private String idTraining;
    @SerializedName("title")
    private String title;
    @SerializedName("image")
    private String image;
    @SerializedName("time")
    private int time;
    @SerializedName("frequency")
    private int frequency;
    @SerializedName("frequency_relax")
    private int frequencyRelax;
    @SerializedName("pulse_relax")
    private int pulseRelax;
    @SerializedName("potency_relax")
    private int potencyRelax;
    @SerializedName("estimulation_time")
    private int estimulationTime;
    @SerializedName("pause_time")
    private int pauseTime;
    @SerializedName("ramp_up")
    private int rampUp;
    @SerializedName("ramp_down")
    private int rampDown;
    @SerializedName("impulse_type")
    private int impulseType;
    /**
     * Starts with eleven zeros. A JSON "levels" array replaces it as sent, and the code relies on
     * at least eleven entries, because getLevels copies slots 1..10.
     */
    @SerializedName("levels")
    private int[] levels = new int[11];
    @SerializedName("chronaxys")
    private int[] chronaxys = new int[11];

    private User user;
    private Device device;
    private String uid;
    private int lastPotency;
    private int trainingStatus;
    private int forceMaxForce;
    private int forceTotal;
    private int forceMax;
    /**
     * Raised by setLevel for zones and by setChronaxy for any index; only setChangeLevel clears
     * it.
     */
    private boolean changeLevel;

    public Training() {
    }

    /**
     * A copy with its own level and chronaxy arrays, so a participant's changes don't reach the
     * training it was copied from.
     */
    public static Training copyTraining(Training t) {
        Training c = new Training();
        c.idTraining = t.idTraining;
        c.title = t.title;
        c.image = t.image;
        c.time = t.time;
        c.frequency = t.frequency;
        c.frequencyRelax = t.frequencyRelax;
        c.pulseRelax = t.pulseRelax;
        c.potencyRelax = t.potencyRelax;
        c.estimulationTime = t.estimulationTime;
        c.pauseTime = t.pauseTime;
        c.rampUp = t.rampUp;
        c.rampDown = t.rampDown;
        c.impulseType = t.impulseType;
        // clone gives the copy independent arrays. The getters first turn a null array into zeros,
        // so the clone never sees null.
        c.levels = t.getLevelsAll().clone();
        c.chronaxys = t.getChronaxysAll().clone();
        // user and a non-null device are shared references: editing them through the copy also
        // changes them for the original.
        c.user = t.user;
        // A copy always has a device; a missing one becomes an empty Device.
        c.device = t.device == null ? new Device() : t.device;
        c.uid = t.uid;
        return c;
    }

    /**
     * Replaces a null array, which Gson leaves when the JSON has "levels": null, with eleven
     * zeros. Every level access goes through here.
     */
    private int[] getLevelsAll() {
        if (levels == null) {
            levels = new int[11];
        }
        return levels;
    }

    private int[] getChronaxysAll() {
        if (chronaxys == null) {
            chronaxys = new int[11];
        }
        return chronaxys;
    }

    /**
     * The program values by index: 0 frequency, 1 stimulation time, 2 pause time, 3 ramp up,
     * 4 ramp down, 5 relax frequency, 6 relax pulse, 7 relax potency, 8 main potency, 9 impulse
     * type, 10 session time (s). The exercise screens pick the stage values from it.
     */
    public int[] getMain() {
        // Returns a fresh array, so writing into it doesn't change the training. Example:
        // frequency 85, stimulation 4000 ms, pause 4000 ms, level 0 at 30 and time 1200 give {85,
        // 4000, 4000, rampUp, rampDown, frequencyRelax, pulseRelax, potencyRelax, 30, impulseType,
        // 1200}.
        return new int[]{frequency, estimulationTime, pauseTime, rampUp, rampDown, frequencyRelax, pulseRelax,
                potencyRelax, getLevel(0), impulseType, time};
    }

    /**
     * There is no bound check: an index outside the array throws ArrayIndexOutOfBoundsException.
     */
    public int getLevel(int index) {
        return getLevelsAll()[index];
    }

    /**
     * A zone change (index 1..10) marks the training changed for the next sync; the main potency
     * (index 0) doesn't.
     */
    public void setLevel(int index, int value) {
        // Example: setLevel(LEG, 12) while slot 1 holds 10 raises changeLevel. setLevel(0, 40)
        // never does, and writing the same value again leaves the flag as it was.
        if (index > 0 && getLevelsAll()[index] != value) {
            changeLevel = true;
        }
        getLevelsAll()[index] = value;
    }

    public int getChronaxy(int index) {
        return getChronaxysAll()[index];
    }

    public void setChronaxy(int index, int value) {
        // Unlike setLevel, index 0 counts here too: any differing chronaxy raises the flag.
        if (getChronaxysAll()[index] != value) {
            changeLevel = true;
        }
        getChronaxysAll()[index] = value;
    }

    /**
     * The ten zone levels, leg first, as the vest takes them.
     */
    public int[] getLevels() {
        // Example: levels {30, 5, 6, ...} give {5, 6, ...}, dropping slot 0 (the main potency) and
        // shifting the rest down by one. The array is fresh, so writes to it don't reach the
        // training.
        int[] zones = new int[10];
        System.arraycopy(getLevelsAll(), 1, zones, 0, 10);
        return zones;
    }

    /**
     * The ten zone chronaxies, leg first, as the vest takes them.
     */
    public int[] getChronaxys() {
        // Same slot shift as getLevels, on the chronaxies; the returned array is fresh.
        int[] zones = new int[10];
        System.arraycopy(getChronaxysAll(), 1, zones, 0, 10);
        return zones;
    }

    public int getLevelLeg() { return getLevel(LEG); }
    /**
     * The named level setters write straight into the array and, unlike setLevel, never raise
     * changeLevel.
     */
    public void setLevelLeg(int v) { getLevelsAll()[LEG] = v; }
    public int getLevelGlu() { return getLevel(GLU); }
    public void setLevelGlu(int v) { getLevelsAll()[GLU] = v; }
    public int getLevelLum() { return getLevel(LUM); }
    public void setLevelLum(int v) { getLevelsAll()[LUM] = v; }
    public int getLevelSho() { return getLevel(SHO); }
    public void setLevelSho(int v) { getLevelsAll()[SHO] = v; }
    public int getLevelDor() { return getLevel(DOR); }
    public void setLevelDor(int v) { getLevelsAll()[DOR] = v; }
    public int getLevelAbs() { return getLevel(ABS); }
    public void setLevelAbs(int v) { getLevelsAll()[ABS] = v; }
    public int getLevelPec() { return getLevel(PEC); }
    public void setLevelPec(int v) { getLevelsAll()[PEC] = v; }
    public int getLevelBic() { return getLevel(BIC); }
    public void setLevelBic(int v) { getLevelsAll()[BIC] = v; }
    public int getLevelAux() { return getLevel(AUX); }
    public void setLevelAux(int v) { getLevelsAll()[AUX] = v; }
    public int getLevelAux2() { return getLevel(AUX2); }
    public void setLevelAux2(int v) { getLevelsAll()[AUX2] = v; }

    public int getCronaxyLeg() { return getChronaxy(LEG); }
    /**
     * The chronaxy setters use the Cron prefix while the getters use Cronaxy. They bypass
     * setChronaxy, so changeLevel is not raised.
     */
    public void setCronLeg(int v) { getChronaxysAll()[LEG] = v; }
    public int getCronaxyGlu() { return getChronaxy(GLU); }
    public void setCronGlu(int v) { getChronaxysAll()[GLU] = v; }
    public int getCronaxyLum() { return getChronaxy(LUM); }
    public void setCronLum(int v) { getChronaxysAll()[LUM] = v; }
    public int getCronaxySho() { return getChronaxy(SHO); }
    public void setCronSho(int v) { getChronaxysAll()[SHO] = v; }
    public int getCronaxyDor() { return getChronaxy(DOR); }
    public void setCronDor(int v) { getChronaxysAll()[DOR] = v; }
    public int getCronaxyAbs() { return getChronaxy(ABS); }
    public void setCronAbs(int v) { getChronaxysAll()[ABS] = v; }
    public int getCronaxyPec() { return getChronaxy(PEC); }
    public void setCronPec(int v) { getChronaxysAll()[PEC] = v; }
    public int getCronaxyBic() { return getChronaxy(BIC); }
    public void setCronBic(int v) { getChronaxysAll()[BIC] = v; }
    public int getCronaxyAux() { return getChronaxy(AUX); }
    public void setCronAux(int v) { getChronaxysAll()[AUX] = v; }
    public int getCronaxyAux2() { return getChronaxy(AUX2); }
    public void setCronAux2(int v) { getChronaxysAll()[AUX2] = v; }

    /**
     * idTraining, title and image have getters only; they are set from JSON or by copyTraining.
     */
    public String getIdTraining() { return idTraining; }
    public String getTitle() { return title; }
    public String getImage() { return image; }
    public int getTime() { return time; }
    public void setTime(int time) { this.time = time; }
    public int getFrequency() { return frequency; }
    public void setFrequency(int frequency) { this.frequency = frequency; }
    public int getFrequencyRelax() { return frequencyRelax; }
    public void setFrequencyRelax(int frequencyRelax) { this.frequencyRelax = frequencyRelax; }
    public int getPulseRelax() { return pulseRelax; }
    public void setPulseRelax(int pulseRelax) { this.pulseRelax = pulseRelax; }
    public int getPotencyRelax() { return potencyRelax; }
    public void setPotencyRelax(int potencyRelax) { this.potencyRelax = potencyRelax; }
    public int getEstimulationTime() { return estimulationTime; }
    public void setEstimulationTime(int estimulationTime) { this.estimulationTime = estimulationTime; }
    public int getPauseTime() { return pauseTime; }
    public void setPauseTime(int pauseTime) { this.pauseTime = pauseTime; }
    public int getRampUp() { return rampUp; }
    public void setRampUp(int rampUp) { this.rampUp = rampUp; }
    public int getRampDown() { return rampDown; }
    public void setRampDown(int rampDown) { this.rampDown = rampDown; }
    public int getImpulseType() { return impulseType; }
    public void setImpulseType(int impulseType) { this.impulseType = impulseType; }
    public User getUser() { return user; }
    public void setUser(User user) { this.user = user; }
    public Device getDevice() { return device; }
    public void setDevice(Device device) { this.device = device; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public int getLastPotency() { return lastPotency; }
    public void setLastPotency(int lastPotency) { this.lastPotency = lastPotency; }
    public int getTrainingStatus() { return trainingStatus; }
    public void setTrainingStatus(int trainingStatus) { this.trainingStatus = trainingStatus; }
    public int getForceMaxForce() { return forceMaxForce; }
    public void setForceMaxForce(int forceMaxForce) { this.forceMaxForce = forceMaxForce; }
    public int getForceTotal() { return forceTotal; }
    public void setForceTotal(int forceTotal) { this.forceTotal = forceTotal; }
    public int getForceMax() { return forceMax; }
    public void setForceMax(int forceMax) { this.forceMax = forceMax; }
    public boolean isChangeLevel() { return changeLevel; }
    /**
     * The only way to clear the flag that setLevel and setChronaxy raise.
     */
    public void setChangeLevel(boolean changeLevel) { this.changeLevel = changeLevel; }
}
