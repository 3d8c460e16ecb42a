/*
 * Keeps online-mode data in one private SharedPreferences file through a single process-wide
 * instance. Objects are stored as Gson JSON strings under fixed keys, while strings and ints are
 * stored directly. Every write uses commit, so the data is on disk when the save method returns.
 * Reading a missing key gives null, the default blue theme, or an empty device list.
 */
package com.lorsavex.ems.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsavex.ems.EmsApp;
import com.lorsavex.ems.R;
import com.lorsavex.ems.models.AppInfo;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.User;

import java.util.ArrayList;

/**
 * What online mode keeps across restarts: the staff user, profile, tokens, colour theme, app
 * info and the devices (vests) with their assignments.
 */
public class PreferencesManager {

    private static final String PREFS = "ems_preferences";
    private static PreferencesManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private PreferencesManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static PreferencesManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The instance is rebuilt only when the application context differs, as under a new
        // application in tests; otherwise all callers share the same instance.
        if (instance == null || instance.context != app) {
            instance = new PreferencesManager(app);
        }
        return instance;
    }

    /**
     * Forgets everything stored, tokens and theme included.
     */
    public static void clear() {
        getInstance(EmsApp.getInstance()).prefs.edit().clear().commit();
    }

    private void putJson(String key, Object value) {
        // Storing null removes the key in SharedPreferences, so a later get returns null.
        prefs.edit().putString(key, value == null ? null : gson.toJson(value)).commit();
    }

    public void saveUser(User user) { putJson("user", user); }
    /**
     * Gson returns null for a null string, so a missing user reads as null.
     */
    public User getUser() { return gson.fromJson(prefs.getString("user", null), User.class); }

    public void saveProfile(String profile) { prefs.edit().putString("profile", profile).commit(); }
    public String getProfile() { return prefs.getString("profile", null); }

    public void saveAccessToken(String token) { prefs.edit().putString("access_token", token).commit(); }
    public String getAccessToken() { return prefs.getString("access_token", null); }

    public void saveRefreshToken(String token) { prefs.edit().putString("refresh_token", token).commit(); }
    public String getRefreshToken() { return prefs.getString("refresh_token", null); }

    public void saveColorTheme(int theme) { prefs.edit().putInt("color_theme", theme).commit(); }
    public int getColorTheme() { return prefs.getInt("color_theme", R.style.AppThemeBlue); }

    public void saveAppInfo(AppInfo appInfo) { putJson("app_info", appInfo); }
    public AppInfo getAppInfo() { return gson.fromJson(prefs.getString("app_info", null), AppInfo.class); }

    public void saveDevices(ArrayList<Device> devices) { putJson("devices", devices); }

    public ArrayList<Device> getAllDevices() {
        // The TypeToken keeps the element type, so the list holds Device objects rather than Gson
        // maps.
        ArrayList<Device> devices = gson.fromJson(prefs.getString("devices", null), new TypeToken<ArrayList<Device>>() {
        }.getType());
        // An empty list instead of null lets callers iterate and add without a null check.
        return devices == null ? new ArrayList<Device>() : devices;
    }
}
