/*
 * Tests EmsApi's requests end to end against an ApiStandIn server loaded from a JSON data file,
 * whose URL reaches VolleyManager through a system property. The test object subscribes itself to
 * the default EventBus for every event type, so each post lands in the events list. await idles
 * the main looper, where Volley delivers responses, until an event of the wanted type shows up.
 * Setup clears VolleyManager's singleton and resets EmsApi.firstTime so no request state crosses
 * tests, and login() has to run first in any test whose calls need tokens. Restarts are seen as
 * activity starts on the application's shadow.
 */
package com.lorsavex.ems.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.lorsavex.ems.api.events.ConnectionErrorEvent;
import com.lorsavex.ems.api.events.DefaultEvent;
import com.lorsavex.ems.api.events.DeviceInfoEvent;
import com.lorsavex.ems.api.events.SearchEvent;
import com.lorsavex.ems.api.events.StudentsEvent;
import com.lorsavex.ems.api.events.TrainingsEvent;
import com.lorsavex.ems.api.events.UserEvent;
import com.lorsavex.ems.models.LogRegister;
import com.lorsavex.ems.models.Training;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.stubs.ApiStandIn;
import com.lorsavex.ems.utils.PreferencesManager;
import com.lorsavex.ems.utils.PreferencesManagerLocal;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /**
     * Account the server accepts with the password login() sends; a wrong password for it gets the
     * server's own error message back.
     */
    private static final String MAIL = "trainer@ems.example";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences whose tokens the tests read back after logins, refreshes and restarts.
     */
    private final PreferencesManager prefs = PreferencesManager.getInstance(app);
    /**
     * Filled on whatever thread posts, then read and trimmed by await; events of other types stay
     * until a matching await or a clear.
     */
    private final ArrayList<Object> events = new ArrayList<>();
    private ApiStandIn server;

    /**
     * Declaring Object as the parameter makes EventBus deliver every posted event here, whatever
     * its class.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // The server must be running before its url() goes into the property, and both must be in
        // place before the first request is built.
        server = new ApiStandIn("stubs/api-data.json").start(0);
        System.setProperty(VolleyManager.API_URL_PROPERTY, server.url());
        Field queue = VolleyManager.class.getDeclaredField("instance");
        queue.setAccessible(true);
        // Nulling the static instance drops the last test's VolleyManager, so the next one is made
        // against this test's server URL.
        queue.set(null, null);
        // Puts EmsApi's static firstTime flag back to true so every test starts from the same
        // EmsApi state.
        EmsApi.firstTime = true;
        // Registration must come before any call, because posts made earlier are not recorded.
        EventBus.getDefault().register(this);
        // The launcher activity restartApp starts
        ComponentName launcher = new ComponentName(app, "com.lorsavex.ems.Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        // A main/launcher filter on that component lets the package manager resolve the app's
        // launch intent, which awaitRestart then sees started.
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @After
    public void tearDown() {
        // Unregistering stops the bus from delivering to this finished test object.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeAllStickyEvents();
        System.clearProperty(VolleyManager.API_URL_PROPERTY);
        // Stopped last, after the property is cleared.
        server.stop();
    }

    /** Idles the main looper until Volley delivers an event of that type, and takes it. */
    private <T> T await(Class<T> type) throws InterruptedException {
        // Up to 500 rounds with 20 ms sleeps, about ten seconds, before failing; each round first
        // runs the main looper's pending tasks so responses turn into posts.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object event : events) {
                if (type.isInstance(event)) {
                    // Removing the match means a second await of the same type waits for a newer
                    // event; returning at once keeps the loop from going on over a changed list.
                    events.remove(event);
                    return type.cast(event);
                }
            }
            Thread.sleep(20);
        }
        fail("no " + type.getSimpleName());
        // Never reached, since fail throws; it only satisfies the return type.
        return null;
    }

    /**
     * Same polling as await, but it watches the application's started activities, where a restart
     * shows up as the next started intent.
     */
    private Intent awaitRestart() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(20);
        }
        fail("no restart");
        return null;
    }

    /** Logs in and stores what LoginActivity stores. */
    private User login() throws InterruptedException {
        // The password the server accepts for MAIL.
        EmsApi.getInstance().doLoginTask(MAIL, "volt2024");
        User user = await(UserEvent.class).getUser();
        // Profile id, access token and refresh token go into preferences, where the refresh and
        // restart checks read them back.
        prefs.saveProfile(user.getId());
        prefs.saveAccessToken(user.getAccesToken());
        prefs.saveRefreshToken(user.getRefreshToken());
        return user;
    }

    @Test
    public void loginPostsTheUserWithTokensOrTheServersMessage() throws Exception {
        // A wrong password gives a DefaultEvent for task 1 carrying the server's message.
        EmsApi.getInstance().doLoginTask(MAIL, "wrong");
        DefaultEvent error = await(DefaultEvent.class);
        assertEquals(1, error.getTask());
        assertEquals("Wrong mail or password", error.getError().getMessageError());

        // A body that is not JSON, such as a gateway's HTML page, comes as an empty error
        server.gatewayPage = "<html><body>Bad gateway</body></html>";
        EmsApi.getInstance().doLoginTask(MAIL, "volt2024");
        error = await(DefaultEvent.class);
        assertEquals(1, error.getTask());
        assertEquals("", error.getError().getMessageError());
        // Back to null so the server answers with JSON again.
        server.gatewayPage = null;

        EmsApi.getInstance().doLoginTask(MAIL, "volt2024");
        UserEvent event = await(UserEvent.class);
        // A successful login posts a UserEvent with flag 1 and both tokens set.
        assertEquals(1, event.getFlag());
        assertEquals("Ana", event.getUser().getName());
        assertNotNull(event.getUser().getAccesToken());
        assertNotNull(event.getUser().getRefreshToken());
    }

    @Test
    public void expiredTokenRefreshesAndRepeatsTheCallThenASecond401Restarts() throws Exception {
        User user = login();
        // The tokens just stored are now refused, so the next call must refresh, store the new
        // pair and repeat itself.
        server.expireTokens();

        // Three ids go out and two devices come back, the first one returned being the first id
        // asked for.
        EmsApi.getInstance().getDevicesInformation(new ArrayList<>(Arrays.asList("E1A20002", "E1A20001", "FFFF0000")));
        DeviceInfoEvent devices = await(DeviceInfoEvent.class);
        assertEquals(2, devices.getDevices().size());
        assertEquals("Vest 2", devices.getDevices().get(0).getName());
        assertEquals(100, devices.getDevices().get(1).getPotency());
        // Both stored tokens differ from the login's, so the refresh saved a new access token and
        // a new refresh token.
        assertNotEquals(user.getAccesToken(), prefs.getAccessToken());
        assertNotEquals(user.getRefreshToken(), prefs.getRefreshToken());

        // A later expiry refreshes again; a refreshed token that is refused too restarts
        server.expireTokens();
        EmsApi.getInstance().doUserTask();
        assertEquals("Ana", await(UserEvent.class).getUser().getName());
        // With a lifetime of -1 ms the refreshed token is refused as well, which is the case that
        // restarts the app.
        server.tokenLifetimeMs = -1;
        server.expireTokens();
        EmsApi.getInstance().doUserTask();
        Intent restart = awaitRestart();
        assertEquals(app.getPackageName(), restart.getComponent().getPackageName());
        // A fresh task: no logged-out screen stays below the login screen
        int freshTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags checks that each of them is set, whatever other flags the intent
        // carries.
        assertEquals(freshTask, restart.getFlags() & freshTask);
        // The restart also clears the stored access token.
        assertNull(prefs.getAccessToken());
    }

    @Test
    public void studentsArePagedAndSearched() throws Exception {
        login();
        // Page 2 of 23 students holds 3, so with 20 on the first page it starts at u21.
        EmsApi.getInstance().getStudentsTask(2);
        StudentsEvent page = await(StudentsEvent.class);
        assertEquals(2, page.getPage());
        assertEquals(23, page.getTotalItems());
        assertEquals(3, page.getUsers().size());
        assertEquals("u21", page.getUsers().get(0).getId());

        // The term goes to the server; the count of 3 and the order are the server's answer.
        EmsApi.getInstance().searchStudentsTask("mar");
        SearchEvent found = await(SearchEvent.class);
        assertEquals(3, found.getTotalItems());
        assertEquals("Martin", found.getUsers().get(0).getLastName());
        // A term with a space narrows to one student, the same u21 found on page 2.
        EmsApi.getInstance().searchStudentsTask("a Mo");
        found = await(SearchEvent.class);
        assertEquals(1, found.getTotalItems());
        assertEquals("u21", found.getUsers().get(0).getId());
    }

    @Test
    public void noNetworkPostsConnectionError() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        EmsApi.getInstance().doLoginTask(MAIL, "volt2024");
        // Read without awaiting: the error is posted during the call itself, before any request is
        // queued, and it is the first event.
        assertTrue(events.get(0) instanceof ConnectionErrorEvent);
    }

    @Test
    public void configurationAndUserZonesAreReadBack() throws Exception {
        login();
        // Saving answers with a UserEvent that already holds the new unit of length; the
        // doUserTask after it shows the colour was stored by the server too.
        EmsApi.getInstance().saveConfiguration("in", 1);
        assertEquals("in", await(UserEvent.class).getUser().getConfiguration().getUnitLength());
        EmsApi.getInstance().doUserTask();
        assertEquals(1, await(UserEvent.class).getUser().getConfiguration().getColor());

        EmsApi.getInstance().doGetTrainingsTask();
        // The first training and the first student of page 1 are the ones whose zone is written
        // and then read back.
        Training strength = await(TrainingsEvent.class).getTrainings().get(0);
        EmsApi.getInstance().getStudentsTask(1);
        User lucia = await(StudentsEvent.class).getUsers().get(0);
        strength.setLevelLeg(55);
        // A log entry saved locally beforehand is sent along with the user configuration, as the
        // server's log shows afterward.
        PreferencesManagerLocal.getInstance(app).saveLog(new LogRegister("2026-12-12 10:00:00", "E1A20001", "0103", "1E"));
        // The third argument, 65, comes back as the zone's potency, next to the leg level 55 set
        // on the training.
        EmsApi.getInstance().doSendUserConfig(strength, lucia, 65);
        assertTrue(await(DefaultEvent.class).isResult());
        assertEquals("0103", server.staff(MAIL).getAsJsonArray("log").get(0).getAsJsonObject().get("command").getAsString());

        EmsApi.getInstance().getStudentsTask(1);
        User readBack = await(StudentsEvent.class).getUsers().get(0);
        // Zones are read back by the training id t1.
        assertEquals(55, readBack.getCorporalZone("t1").getLeg());
        assertEquals(65, readBack.getCorporalZone("t1").getPotency());
    }

    @Test
    public void resultsLogAndStandardValuesReachTheStandIn() throws Exception {
        login();
        // The server stores this JSON body under sessions, which the checks at the end read.
        EmsApi.getInstance().doSendResults(new JSONObject("{\"training\": \"t1\", \"users\": [\"u1\"]}"));
        assertTrue(await(DefaultEvent.class).isResult());
        PreferencesManagerLocal local = PreferencesManagerLocal.getInstance(app);
        local.saveLog(new LogRegister("2026-12-12 10:00:00", "E1A20001", "0103", "1E"));
        // Two entries saved in order; the server keeps that order, so the second command sits at
        // index 1.
        local.saveLog(new LogRegister("2026-12-12 10:00:01", "E1A20001", "0101", ""));
        EmsApi.getInstance().sendLog();
        assertTrue(await(DefaultEvent.class).isResult());
        Training training = new Training();
        // levelAbs set to 42 comes back under the key ABS in standard_values.
        training.setLevelAbs(42);
        EmsApi.getInstance().saveStandardValues(training);
        // Awaited only so the request is done before the server's record is read.
        await(DefaultEvent.class);

        JsonObject kept = server.staff(MAIL);
        assertEquals("u1", kept.getAsJsonArray("sessions").get(0).getAsJsonObject().getAsJsonArray("users").get(0).getAsString());
        assertEquals("0101", kept.getAsJsonArray("log").get(1).getAsJsonObject().get("command").getAsString());
        assertEquals(42, kept.getAsJsonObject("standard_values").get("ABS").getAsInt());
    }

    @Test
    public void failuresArePostedAndKeepTheLogin() throws Exception {
        login();
        // An id the server does not know makes it answer with an error message, posted with the
        // send-user-config task id.
        EmsApi.getInstance().doSendUserConfig(new Training(), new User("Nobody", "u99"), 0);
        DefaultEvent unknown = await(DefaultEvent.class);
        assertEquals(EmsApi.SEND_USER_CONF_TASK, unknown.getTask());
        assertEquals("Unknown user", unknown.getError().getMessageError());
        // Drops anything else posted so far, so the next awaits see only the calls below.
        events.clear();

        server.gatewayPage = "<html><body>Bad gateway</body></html>";
        EmsApi.getInstance().doUserTask();
        DefaultEvent gateway = await(DefaultEvent.class);
        // A non-JSON body on the user task gives task 2 with an empty message, as it did for
        // login.
        assertEquals(2, gateway.getTask());
        assertEquals("", gateway.getError().getMessageError());

        // With the server stopped the request gets no response; the failure still posts a
        // DefaultEvent for the device task.
        server.stop();
        EmsApi.getInstance().getDevicesInformation(new ArrayList<>(Arrays.asList("E1A20001")));
        assertEquals(EmsApi.GET_DEVICE_INFO, await(DefaultEvent.class).getTask());
        // None of these failures is a refused token, so the stored access token survives them.
        assertNotNull(prefs.getAccessToken());
    }

    @Test
    public void logoutEndsTheTokens() throws Exception {
        login();
        // Logout ends the tokens on the server and posts a successful DefaultEvent.
        EmsApi.getInstance().doLogout();
        assertTrue(await(DefaultEvent.class).isResult());

        EmsApi.getInstance().doUserTask();
        awaitRestart();
        // The call made after logout restarts the app and posts no event.
        assertTrue(events.isEmpty());
    }
}
