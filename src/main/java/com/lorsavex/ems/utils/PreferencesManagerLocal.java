/*
 * Keeps local-mode data in its own private SharedPreferences file, separate from the online one,
 * through a single process-wide instance. Users, devices and log entries are stored as Gson JSON
 * arrays. Each change reads the whole list, edits it in memory and writes it back with commit. No
 * method keeps a cached copy, so every read reflects the last write.
 */
package com.lorsavex.ems.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsavex.ems.R;
import com.lorsavex.ems.models.CorporalZone;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.LogRegister;
import com.lorsavex.ems.models.User;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * What local mode keeps across restarts: its users with their zones per training, the devices
 * (vests), the standard values, its colour theme, and the log of commands sent to vests.
 */
public class PreferencesManagerLocal {

    private static final String PREFS = "ems_preferences_local";
    private static PreferencesManagerLocal instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private PreferencesManagerLocal(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static PreferencesManagerLocal getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PreferencesManagerLocal(app);
        }
        return instance;
    }

    /**
     * A missing key gives an empty list, never null; the type argument must be a TypeToken for the
     * same list type.
     */
    private <T> ArrayList<T> getList(String key, Type type) {
        ArrayList<T> list = gson.fromJson(prefs.getString(key, null), type);
        return list == null ? new ArrayList<T>() : list;
    }

    private void putJson(String key, Object value) {
        prefs.edit().putString(key, value == null ? null : gson.toJson(value)).commit();
    }

    public ArrayList<User> getAllUsers() {
        return getList("users", new TypeToken<ArrayList<User>>() {
        }.getType());
    }

    /**
     * Adds the user, or replaces the stored one with the same id.
     */
    public void saveUser(User user) {
        ArrayList<User> users = getAllUsers();
        // Matching goes through User.equals, which decides what counts as the same user; when
        // there is no match, the user is appended.
        int index = users.indexOf(user);
        if (index >= 0) {
            users.set(index, user);
        } else {
            users.add(user);
        }
        putJson("users", users);
    }

    public void deleteUser(User user) {
        ArrayList<User> users = getAllUsers();
        // Removes only the first equal user. A user that is not stored leaves the list unchanged,
        // but the list is still rewritten.
        users.remove(user);
        putJson("users", users);
    }

    /**
     * Stores the zones of the user with that id (one entry per training).
     */
    public void saveCorporalZonesTraining(User user, ArrayList<CorporalZone> zones) {
        ArrayList<User> users = getAllUsers();
        int index = users.indexOf(user);
        // Users that are not already stored are ignored: nothing is added and nothing is written.
        if (index >= 0) {
            users.get(index).setCorporalZone(zones);
            putJson("users", users);
        }
    }

    public ArrayList<Device> getAllDevices() {
        return getList("devices", new TypeToken<ArrayList<Device>>() {
        }.getType());
    }

    public void saveDevices(ArrayList<Device> devices) { putJson("devices", devices); }

    public void saveStandardValues(CorporalZone zone) { putJson("standard_values", zone); }
    /**
     * Null until standard values have been saved at least once.
     */
    public CorporalZone getStandardValues() { return gson.fromJson(prefs.getString("standard_values", null), CorporalZone.class); }

    public void saveColorTheme(int theme) { prefs.edit().putInt("color_theme", theme).commit(); }
    public int getColorTheme() { return prefs.getInt("color_theme", R.style.AppThemeBlue); }

    public ArrayList<LogRegister> getAllLog() {
        return getList("log", new TypeToken<ArrayList<LogRegister>>() {
        }.getType());
    }

    public void saveLog(LogRegister register) {
        ArrayList<LogRegister> log = getAllLog();
        // Each call re-reads and rewrites the whole log, so the cost grows with the log's length
        // until it is cleared.
        log.add(register);
        putJson("log", log);
    }

    public ArrayList<LogRegister> getAllLogAndClear() {
        // Read before removal, so the returned list is the only remaining copy of those entries.
        ArrayList<LogRegister> log = getAllLog();
        clearLog();
        return log;
    }

    /**
     * With the key removed, getAllLog returns an empty list.
     */
    public void clearLog() { prefs.edit().remove("log").commit(); }
}
