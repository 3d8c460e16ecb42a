/*
 * Runs ExerciseMultipleActivity under Robolectric against a local ApiStandIn HTTP server and two
 * TestVest objects, and checks what reaches the server, the vests and the activity's result. setUp
 * logs the trainer in through EmsApi, waits for the UserEvent, and copies the user and tokens into
 * PreferencesManager. Each test then saves devices and builds the activity with start, and acts
 * through click, which runs the main looper after each tap. Server state is read back through
 * staff(MAIL) or a direct HTTP GET that uses the saved access token. Each setUp builds a new
 * server from the data file, so no test sees another's posts.
 */
package com.lorsavex.ems.ui.training.multiple;

import static com.lorsavex.ems.SessionFixture.awaitUi;
import static com.lorsavex.ems.SessionFixture.awaitVests;
import static com.lorsavex.ems.SessionFixture.cell;
import static com.lorsavex.ems.SessionFixture.dialog;
import static com.lorsavex.ems.SessionFixture.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorsavex.ems.R;
import com.lorsavex.ems.SessionFixture;
import com.lorsavex.ems.SessionFixture.TestVest;
import com.lorsavex.ems.api.EmsApi;
import com.lorsavex.ems.api.VolleyManager;
import com.lorsavex.ems.api.events.UserEvent;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.Training;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.server.DataParser;
import com.lorsavex.ems.stubs.ApiStandIn;
import com.lorsavex.ems.ui.chromecast.ExercisePresentationService;
import com.lorsavex.ems.utils.PreferencesManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExerciseMultipleActivityTest {

    private static final String MAIL = "trainer@ems.example";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferencesManager prefs = PreferencesManager.getInstance(app);
    private ApiStandIn api;
    private TestVest vest1, vest2;
    private ExerciseMultipleActivity activity;
    private User staff;

    /**
     * EventBus calls this with the UserEvent that answers the login in setUp. setUp polls staff
     * until it is set, so staff being non-null is the signal that login finished.
     */
    @Subscribe
    public void onUser(UserEvent event) {
        staff = event.getUser();
    }

    /** The API stand-in with the trainer logged in as LoginActivity leaves it, and two vests. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port, so each test's server may sit on a different
        // port than the last. The URL property is set from it right after.
        api = new ApiStandIn("stubs/api-data.json").start(0);
        System.setProperty(VolleyManager.API_URL_PROPERTY, api.url());
        // Clears VolleyManager's static instance by reflection, so that no object made during an
        // earlier test, against an earlier server's port, is kept for this one.
        Field queue = VolleyManager.class.getDeclaredField("instance");
        queue.setAccessible(true);
        queue.set(null, null);
        EmsApi.firstTime = true;
        // Registering before doLoginTask lets the UserEvent reach onUser. It is unregistered once
        // staff is set, so later UserEvents do not overwrite it.
        EventBus.getDefault().register(this);
        EmsApi.getInstance().doLoginTask(MAIL, "volt2024");
        awaitUi(() -> staff != null);
        EventBus.getDefault().unregister(this);
        // The access token saved here is also what students() sends as Bearer. ApiStandIn answers
        // 401 to a token it did not issue.
        prefs.saveUser(staff);
        prefs.saveProfile(staff.getId());
        prefs.saveAccessToken(staff.getAccesToken());
        prefs.saveRefreshToken(staff.getRefreshToken());
        vest1 = new TestVest("A1", "Vest 1");
        awaitVests(1);
        vest2 = new TestVest("B2", "Vest 2");
        awaitVests(2);
    }

    @After
    public void tearDown() {
        vest1.close();
        vest2.close();
        // Sticky events left by this test would otherwise be delivered to subscribers in the next
        // test.
        EventBus.getDefault().removeAllStickyEvents();
        System.clearProperty(VolleyManager.API_URL_PROPERTY);
        api.stop();
    }

    /**
     * The devices are saved before the activity is built, so they are already in the preferences
     * when setup() runs create, start and resume. The idle then runs the work that setup posted to
     * the main looper.
     */
    private void start(boolean demo) throws Exception {
        ArrayList<User> participants = SessionFixture.participants();
        prefs.saveDevices(SessionFixture.devices(participants));
        activity = Robolectric.buildActivity(ExerciseMultipleActivity.class,
                SessionFixture.intent(ExerciseMultipleActivity.class, participants, demo)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric queues posted work on the main looper instead of running it. The idle runs
     * whatever the click posted before the test checks the result.
     */
    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Leaving takes two steps: back shows a confirmation dialog, and its positive button ends the
     * session.
     */
    private void end() {
        activity.onBackPressed();
        click(dialog(activity).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** What the stand-in keeps for the trainer under this key, once the app's request arrived. */
    private JsonElement kept(final String key) throws Exception {
        // The app's request arrives on the server's own thread after the click returns, so this
        // waits until the key exists. It then returns the element held in the server's memory.
        awaitUi(() -> api.staff(MAIL).has(key));
        return api.staff(MAIL).get(key);
    }

    /** The stand-in's students as the API serves them. */
    private JsonElement students() throws Exception {
        // No query string is sent, so ApiStandIn returns every student on page 1. A non-2xx answer
        // such as 401 makes getInputStream throw.
        HttpURLConnection connection = (HttpURLConnection) new URL(api.url() + "/ems/2/user").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + prefs.getAccessToken());
        return JsonParser.parseReader(new InputStreamReader(connection.getInputStream())).getAsJsonObject().get("users");
    }

    /**
     * Reads LEG from the first entry of corporal_zones. The user-conf route stores these values as
     * ints parsed from the sent strings.
     */
    private static int leg(JsonElement student) {
        return student.getAsJsonObject().getAsJsonArray("corporal_zones").get(0).getAsJsonObject().get("LEG").getAsInt();
    }

    @Test
    public void endingPostsTheResultsAndReturnsTheParticipants() throws Exception {
        start(false);
        end();

        // The session that the app posted to /ems/1/session/new, as ApiStandIn kept it with an id
        // added.
        JsonObject session = kept("sessions").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("t1", session.get("training").getAsString());
        assertEquals("u1", session.getAsJsonArray("users").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(40, session.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("levels").get(0).getAsInt());
        // Ending the session must also send STOP to the vest, not only post the results.
        assertEquals(DataParser.STOP, vest1.await(DataParser.STOP).command);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(shadowOf(activity).getResultIntent().getSerializableExtra("android.support.compat.intent.extra.RESULT_PARTICIPANTS"));
    }

    @Test
    public void theSessionTimingOutEndsItAndPostsTheResults() throws Exception {
        start(false);
        // The session is started with play before the vest reports progress.
        click(page(activity, ExerciseMultipleGlobalFragment.class).findViewById(R.id.btnPlay));
        // 1 s left, pausing
        vest1.report(DataParser.PROGRESS, new byte[]{0, 1, 0, 0, 0});

        // The posted session and the finishing activity show that the timeout ended the session
        // without any back press.
        assertEquals("t1", kept("sessions").getAsJsonArray().get(0).getAsJsonObject().get("training").getAsString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aOneSecondTrainingWithASensorOpensStoppedAndLeavingEndsItsRefresh() throws Exception {
        ArrayList<User> participants = SessionFixture.participants();
        ArrayList<Device> devices = SessionFixture.devices(participants);
        // Gives the first device a Bluetooth device object, so the sensor path is taken for it.
        devices.get(0).setDeviceBle(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01"));
        prefs.saveDevices(devices);
        Training training = SessionFixture.training();
        // A one-second training: the play button must still be visible after setup, so the session
        // opens stopped and does not run out at once.
        training.setTime(1);
        ActivityController<ExerciseMultipleActivity> controller = Robolectric.buildActivity(ExerciseMultipleActivity.class,
                SessionFixture.intent(ExerciseMultipleActivity.class, participants, false)
                        .putExtra("android.support.compat.intent.extra.EXTRA_TRAINING", training)).setup();
        assertEquals(View.VISIBLE, page(controller.get(), ExerciseMultipleGlobalFragment.class).findViewById(R.id.btnPlay).getVisibility());

        // Getting ZERO after the idle means nothing is left scheduled on the main looper, so a
        // repeating refresh did not outlive the destroyed activity.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aDemoSessionPostsNoResults() throws Exception {
        start(true);
        end();
        // The absence of a request cannot be awaited, so the test gives a possible post time to
        // arrive before checking that sessions was never created.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // ApiStandIn only adds the sessions key when a session is posted, so the missing key means
        // nothing was posted.
        assertFalse(api.staff(MAIL).has("sessions"));
    }

    @Test
    public void theSyncSavesTheChangedZonesOnly() throws Exception {
        start(false);
        View individual = page(activity, ExerciseMultipleNormalFragment.class);
        LinearLayout zones = (LinearLayout) individual.findViewById(R.id.linearZones);
        // Raises the first participant's first zone by one, from 40 to 41.
        click(zones.getChildAt(0).findViewById(R.id.btnZonePlus));

        // Moves the main-looper clock 30 seconds forward, so that work the app scheduled in that
        // window runs and the sync request is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The first student's LEG reaches 41 only once the user-conf PUT for that student has
        // arrived.
        awaitUi(() -> leg(students().getAsJsonArray().get(0)) == 41);
        // Pablo's zones did not change, so none were sent for him (the stand-in holds his t2 zone).
        assertEquals(50, leg(students().getAsJsonArray().get(1)));
    }

    @Test
    public void standardSaveKeepsTheLevelsThroughTheApiAndApplySetsThemAgain() throws Exception {
        start(false);
        View individual = page(activity, ExerciseMultipleNormalFragment.class);
        click(individual.findViewById(R.id.btnStandard));
        // The neutral button saves the current levels as standard values. That triggers the PUT to
        // /ems/1/standard-values, which ApiStandIn keeps under standard_values.
        click(dialog(activity).getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals(40, kept("standard_values").getAsJsonObject().get("LEG").getAsInt());

        // The zone is raised to 41 so that applying the standard has a visible effect when it
        // brings it back to 40.
        click(((LinearLayout) individual.findViewById(R.id.linearZones)).getChildAt(0).findViewById(R.id.btnZonePlus));
        assertEquals(41, activity.getTrainings().get(0).getLevelLeg());
        click(individual.findViewById(R.id.btnStandard));
        // The positive button applies the saved standard values again.
        click(dialog(activity).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(40, activity.getTrainings().get(0).getLevelLeg());
    }

    @Test
    public void theRouteButtonStartsThePresentationOfTheSession() throws Exception {
        start(false);
        // With the MediaRouteButton stub, a click selects the route and calls the route listener,
        // which starts the presentation service.
        click(activity.findViewById(R.id.media_route_button));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ExercisePresentationService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the test builds the service itself.
        // create() runs onCreate, which makes the virtual display and the presentation.
        ExercisePresentationService service = Robolectric.buildService(ExercisePresentationService.class, started).create().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The presentation shows the session's title and the remaining time from the start of the
        // session.
        assertEquals("Strength", ((TextView) service.mPresentation.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("20:00", ((TextView) service.mPresentation.findViewById(R.id.txtTime)).getText().toString());

        // A + on a participant's cell shows on the presentation
        click(cell(page(activity, ExerciseMultipleGlobalFragment.class), 0, R.id.btnPlusUser));
        // The presentation's participant grid must mirror the change that the click made on the
        // global page.
        RecyclerView cast = (RecyclerView) service.mPresentation.findViewById(R.id.gridParticipants);
        assertEquals("1", ((TextView) cast.getChildAt(0).findViewById(R.id.txtPotency)).getText().toString());

        end();
        // Ending the session stops the presentation service through stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
