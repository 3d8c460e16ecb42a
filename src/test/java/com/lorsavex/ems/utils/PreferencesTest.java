/*
 * Tests the User and CorporalZone lookup and the storage of PreferencesManagerLocal and
 * PreferencesManager. Stored users are read back through a second manager instance, so the test
 * proves that they were persisted and not just held in memory. It also checks that the command log
 * is returned in order and then emptied, and that clear() resets the token and the theme.
 */
package com.lorsavex.ems.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.CorporalZone;
import com.lorsavex.ems.models.LogRegister;
import com.lorsavex.ems.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a zone whose only non-zero value is the seventh constructor argument, which getLeg
     * returns.
     */
    private static CorporalZone zone(String id, int leg) {
        return new CorporalZone(id, 0, 0, 0, 0, 0, leg, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void corporalZoneIsFoundByTrainingId() {
        ArrayList<CorporalZone> zones = new ArrayList<>();
        zones.add(zone("t1", 3));
        zones.add(zone("t2", 7));
        User user = new User("Ana", "Ruiz", "u1", zones);

        // Zones are found by their training id. An unknown id gives null, and so does a user made
        // with a null zone list.
        assertEquals(7, user.getCorporalZone("t2").getLeg());
        assertNull(user.getCorporalZone("t3"));
        assertNull(new User("Bea", "Gil", "u2", null).getCorporalZone("t1"));
    }

    @Test
    public void localUsersAndZonesSurviveANewManager() {
        PreferencesManagerLocal prefs = PreferencesManagerLocal.getInstance(context);
        User ana = new User("Ana", "u1");
        prefs.saveUser(ana);
        prefs.saveUser(new User("Bea", "u2"));
        ArrayList<CorporalZone> zones = new ArrayList<>();
        zones.add(zone("t1", 9));
        prefs.saveCorporalZonesTraining(ana, zones);
        // Bea is deleted through a new User object with the same values, not the saved one. Ending
        // with one user shows that deletion matches by value.
        prefs.deleteUser(new User("Bea", "u2"));

        ArrayList<User> users = new PreferencesManagerLocalReader(context).users();
        assertEquals(1, users.size());
        assertEquals("Ana", users.get(0).getName());
        assertEquals(9, users.get(0).getCorporalZone("t1").getLeg());
    }

    @Test
    public void commandLogIsReadAndCleared() {
        PreferencesManagerLocal prefs = PreferencesManagerLocal.getInstance(context);
        prefs.saveLog(new LogRegister("2026-12-12 10:00:00", "VEST1", "0103", ""));
        prefs.saveLog(new LogRegister("2026-12-12 10:00:01", "VEST1", "0101", ""));

        ArrayList<LogRegister> log = prefs.getAllLogAndClear();
        assertEquals(2, log.size());
        // Entries are returned in the order they were saved, and reading them with
        // getAllLogAndClear empties the log.
        assertEquals("0101", log.get(1).getCommand());
        assertTrue(prefs.getAllLog().isEmpty());
    }

    @Test
    public void clearForgetsTokensAndTheme() {
        PreferencesManager prefs = PreferencesManager.getInstance(context);
        prefs.saveAccessToken("token");
        prefs.saveColorTheme(R.style.AppThemeGreen);

        PreferencesManager.clear();

        assertNull(prefs.getAccessToken());
        // After clear(), the theme falls back to AppThemeBlue, not to the AppThemeGreen saved
        // before.
        assertEquals(R.style.AppThemeBlue, prefs.getColorTheme());
    }

    /** Reads the stored users through a manager made for a new application context. */
    private static class PreferencesManagerLocalReader {
        private final PreferencesManagerLocal prefs;

        PreferencesManagerLocalReader(Context context) {
            PreferencesManagerLocal first = PreferencesManagerLocal.getInstance(context);
            // The wrapper returns itself as its own application context. The assertion below
            // proves that getInstance then gave a second manager, so users() reads from storage
            // and not from the first manager's fields.
            prefs = PreferencesManagerLocal.getInstance(new android.content.ContextWrapper(context) {
                @Override
                public Context getApplicationContext() {
                    return this;
                }
            });
            assertTrue(first != prefs);
        }

        ArrayList<User> users() {
            return prefs.getAllUsers();
        }
    }
}
