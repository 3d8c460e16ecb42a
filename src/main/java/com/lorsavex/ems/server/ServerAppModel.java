package com.lorsavex.ems.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The vests the server has heard from, in the order they joined; a vest's index is its place here.
 */
public class ServerAppModel {
    /**
     * Copy-on-write lets the UI thread iterate while the receive thread adds. Each iteration sees
     * a snapshot.
     */
    private final List<Vest> vests = new CopyOnWriteArrayList<>();

    public List<Vest> getVests() { return vests; }
    public Vest getVest(int index) { return vests.get(index); }
    public int getVestsCount() { return vests.size(); }

    public Vest getVest(String uid) {
        for (Vest vest : vests) {
            // Vest UIDs are never null, so a null uid matches nothing and gives null.
            if (vest.UID.equals(uid)) {
                return vest;
            }
        }
        return null;
    }
}
