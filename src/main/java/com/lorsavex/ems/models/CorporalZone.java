/*
 * Holds one user's settings for one training: ten zone levels, ten matching chronaxies, one main
 * potency and the training id. Gson maps each field from its upper-case JSON key, while the full
 * constructor and the setters let the app build or edit one. Nothing here checks or bounds a
 * value, so the ranges are whatever the server or caller supplies.
 */
package com.lorsavex.ems.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A user's zone levels, chronaxies and potency for one training (id is the training id). The
 * JSON keys are the ones EmsApi sends in user-conf.
 */
public class CorporalZone implements Serializable {

    /**
     * With no no-argument constructor, Gson allocates the object without running one, so any key
     * missing from the JSON leaves its field null or 0.
     */
    @SerializedName("id")
    private String id;
    /**
     * These use the same zone names as Training's zone constants but in a different order (abs
     * first here, leg first there). Copying between the two must therefore go by name, not by
     * position.
     */
    @SerializedName("ABS")
    private int abs;
    @SerializedName("BIC")
    private int bic;
    @SerializedName("DOR")
    private int dor;
    @SerializedName("LUM")
    private int lum;
    @SerializedName("SHO")
    private int sho;
    @SerializedName("LEG")
    private int leg;
    @SerializedName("GLU")
    private int glu;
    @SerializedName("PEC")
    private int pec;
    @SerializedName("AUX")
    private int aux;
    @SerializedName("AUX2")
    private int aux2;
    /**
     * Each CRON_ key holds the chronaxy of the zone with the same suffix above.
     */
    @SerializedName("CRON_ABS")
    private int cronAbs;
    @SerializedName("CRON_BIC")
    private int cronBic;
    @SerializedName("CRON_DOR")
    private int cronDor;
    @SerializedName("CRON_LUM")
    private int cronLum;
    @SerializedName("CRON_SHO")
    private int cronSho;
    @SerializedName("CRON_LEG")
    private int cronLeg;
    @SerializedName("CRON_GLU")
    private int cronGlu;
    @SerializedName("CRON_PEC")
    private int cronPec;
    @SerializedName("CRON_AUX")
    private int cronAux;
    @SerializedName("CRON_AUX2")
    private int cronAux2;
    /**
     * One value rather than per zone; in Training the main potency sits at level index 0.
     */
    @SerializedName("POTENCY")
    private int potency;

    /**
     * Arguments follow the field order: ten levels, then ten chronaxies in the same order, then
     * potency. Since all are ints, passing them in Training's leg-first order would compile and
     * silently assign values to the wrong zones.
     */
    public CorporalZone(String id, int abs, int bic, int dor, int lum, int sho, int leg, int glu, int pec, int aux, int aux2,
                        int cronAbs, int cronBic, int cronDor, int cronLum, int cronSho, int cronLeg, int cronGlu, int cronPec,
                        int cronAux, int cronAux2, int potency) {
        this.id = id;
        this.abs = abs;
        this.bic = bic;
        this.dor = dor;
        this.lum = lum;
        this.sho = sho;
        this.leg = leg;
        this.glu = glu;
        this.pec = pec;
        this.aux = aux;
        this.aux2 = aux2;
        this.cronAbs = cronAbs;
        this.cronBic = cronBic;
        this.cronDor = cronDor;
        this.cronLum = cronLum;
        this.cronSho = cronSho;
        this.cronLeg = cronLeg;
        this.cronGlu = cronGlu;
        this.cronPec = cronPec;
        this.cronAux = cronAux;
        this.cronAux2 = cronAux2;
        this.potency = potency;
    }

    /**
     * Gson sets fields by reflection, so values read from JSON never pass through these setters;
     * the setters themselves do no validation.
     */
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public int getAbs() { return abs; }
    public void setAbs(int abs) { this.abs = abs; }
    public int getBic() { return bic; }
    public void setBic(int bic) { this.bic = bic; }
    public int getDor() { return dor; }
    public void setDor(int dor) { this.dor = dor; }
    public int getLum() { return lum; }
    public void setLum(int lum) { this.lum = lum; }
    public int getSho() { return sho; }
    public void setSho(int sho) { this.sho = sho; }
    public int getLeg() { return leg; }
    public void setLeg(int leg) { this.leg = leg; }
    public int getGlu() { return glu; }
    public void setGlu(int glu) { this.glu = glu; }
    public int getPec() { return pec; }
    public void setPec(int pec) { this.pec = pec; }
    public int getAux() { return aux; }
    public void setAux(int aux) { this.aux = aux; }
    public int getAux2() { return aux2; }
    public void setAux2(int aux2) { this.aux2 = aux2; }
    public int getCronAbs() { return cronAbs; }
    public void setCronAbs(int cronAbs) { this.cronAbs = cronAbs; }
    public int getCronBic() { return cronBic; }
    public void setCronBic(int cronBic) { this.cronBic = cronBic; }
    public int getCronDor() { return cronDor; }
    public void setCronDor(int cronDor) { this.cronDor = cronDor; }
    public int getCronLum() { return cronLum; }
    public void setCronLum(int cronLum) { this.cronLum = cronLum; }
    public int getCronSho() { return cronSho; }
    public void setCronSho(int cronSho) { this.cronSho = cronSho; }
    public int getCronLeg() { return cronLeg; }
    public void setCronLeg(int cronLeg) { this.cronLeg = cronLeg; }
    public int getCronGlu() { return cronGlu; }
    public void setCronGlu(int cronGlu) { this.cronGlu = cronGlu; }
    public int getCronPec() { return cronPec; }
    public void setCronPec(int cronPec) { this.cronPec = cronPec; }
    public int getCronAux() { return cronAux; }
    public void setCronAux(int cronAux) { this.cronAux = cronAux; }
    public int getCronAux2() { return cronAux2; }
    public void setCronAux2(int cronAux2) { this.cronAux2 = cronAux2; }
    public int getPotency() { return potency; }
    public void setPotency(int potency) { this.potency = potency; }
}
