/*
 * Robolectric tests that cast ExercisePresentationService to a secondary display and check what
 * its presentation shows. The setup builds two trainings, clicks a MediaRouteButton whose listener
 * starts the service, and has the service created from the recorded start intent. It then idles
 * the main looper so onServiceCreated hands over the trainings, the 125-second time and the title
 * before the running instance is read. Each test then reads views from mPresentation: title, time
 * and participant rows, the time bars after stimulation and pause updates, and how force readings
 * keyed by sensor address land on the matching training.
 */
package com.lorsavex.ems.ui.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.Training;
import com.lorsavex.ems.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExercisePresentationServiceTest {

    /**
     * One address serves two purposes: it builds Luis's remote BLE device, and it is the key
     * passed to updateMaxForce, so force readings reach his training and his grid row.
     */
    private static final String SENSOR = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private ExercisePresentationService service;
    /**
     * The second training added, so it is row 1 of the grid; the force test reads its max and
     * total straight from this object.
     */
    private Training withSensor;

    /**
     * Each training gets a user whose name and id are both the given name, and a bare Device with
     * no BLE sensor.
     */
    private static Training training(String name) {
        Training training = new Training();
        training.setUser(new User(name, name));
        training.setDevice(new Device());
        return training;
    }

    /** Chooses the route on the button and starts the service as the online exercise does. */
    @Before
    public void castSession() {
        final ArrayList<Training> trainings = new ArrayList<>();
        trainings.add(training("Ana"));
        withSensor = training("Luis");
        // The 42 set here is what the grid row later shows as its potency text.
        withSensor.setLevel(0, 42);
        withSensor.getDevice().setDeviceBle(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SENSOR));
        trainings.add(withSensor);
        MediaRouteButton button = new MediaRouteButton(app, null);
        button.setOnRouteSelectedListener(new MediaRouteButton.OnRouteSelectedListener() {
            @Override
            public void onRouteSelected() {
                // The service is only asked to start here; the callback hands over the data once
                // the instance exists, with 125 as the session time.
                CastRemoteDisplayLocalService.startService(app, ExercisePresentationService.class, new CastRemoteDisplayLocalService.Callbacks() {
                    @Override
                    public void onServiceCreated(CastRemoteDisplayLocalService service) {
                        ((ExercisePresentationService) service).saveDefaultValues(trainings, 125, app, "Tonic");
                    }
                });
            }
        });
        // The click fires the route listener, but under Robolectric the service is only recorded
        // as started, not created.
        button.performClick();
        // Creating the service from the recorded intent runs its onCreate, which makes the
        // onServiceCreated callback possible.
        Robolectric.buildService(ExercisePresentationService.class, shadowOf(app).getNextStartedService()).create();
        // Idling runs the queued callback and presentation setup; without it mPresentation would
        // not yet be showing or filled.
        shadowOf(Looper.getMainLooper()).idle();
        service = (ExercisePresentationService) CastRemoteDisplayLocalService.getInstance();
    }

    private String text(int id) {
        return ((TextView) service.mPresentation.findViewById(id)).getText().toString();
    }

    @Test
    public void presentationShowsTitleTimeAndOneRowPerParticipant() {
        assertTrue(service.mPresentation.isShowing());
        assertNotEquals(Display.DEFAULT_DISPLAY, service.mPresentation.getDisplay().getDisplayId());
        assertEquals("Tonic", text(R.id.txtTitle));
        // 125 seconds is 2 minutes and 5 seconds, formatted as "02:05".
        assertEquals("02:05", text(R.id.txtTime));
        RecyclerView grid = (RecyclerView) service.mPresentation.findViewById(R.id.gridParticipants);
        // One grid child per training handed over, two here.
        assertEquals(2, grid.getChildCount());
        assertEquals("Luis", ((TextView) grid.getChildAt(1).findViewById(R.id.txtName)).getText().toString());
        assertEquals("42", ((TextView) grid.getChildAt(1).findViewById(R.id.txtPotency)).getText().toString());
    }

    @Test
    public void stimulationAndPauseSetTheBars() {
        ImageView bar6 = (ImageView) service.mPresentation.findViewById(R.id.imgTime6);
        ImageView bar7 = (ImageView) service.mPresentation.findViewById(R.id.imgTime7);
        // With 45 the imgTime6 bar turns red while imgTime7 stays grey; a pause at the same value
        // turns imgTime6 to the plain global drawable.
        service.updateEstimulationUi(45);
        assertEquals(R.drawable.img_progress_global_red, shadowOf(bar6.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.img_progress_grey_h, shadowOf(bar7.getDrawable()).getCreatedFromResId());
        service.updatePauseUi(45);
        assertEquals(R.drawable.img_progress_global, shadowOf(bar6.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void maxForceOnlyRisesAndTheTotalGrowsEachSecond() {
        // A lower reading after a higher one leaves the max at 30, so the max only rises.
        service.updateMaxForce(30, SENSOR);
        service.updateMaxForce(10, SENSOR);
        assertEquals(30, withSensor.getForceMax());
        // One second of looper time adds the latest reading (10), not the max (30), to the total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(10, withSensor.getForceTotal());
        RecyclerView grid = (RecyclerView) service.mPresentation.findViewById(R.id.gridParticipants);
        assertEquals("Max 30", ((TextView) grid.getChildAt(1).findViewById(R.id.txtForceMax)).getText().toString());

        // Once the cast ends the total stays
        CastRemoteDisplayLocalService.stopService();
        // Two more seconds after the cast stops leave the total at 10, so the per-second growth
        // ends with the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(10, withSensor.getForceTotal());
    }
}
