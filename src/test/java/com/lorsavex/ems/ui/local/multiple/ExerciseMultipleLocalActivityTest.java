/*
 * Robolectric tests that drive the multi-participant local exercise screen against two simulated
 * vests from SessionFixture, and check both the commands each vest receives and what the global
 * and individual pages show. Each test registers both vests, then opens the activity, mostly
 * through start, and clicks buttons or injects vest reports. start stores the participants'
 * devices first, optionally giving the first device a force sensor, and drains the vests after
 * opening, so assertions only see commands the test itself caused. Teardown destroys a still-live
 * activity, closes both vests and clears sticky EventBus events, so no state carries into the next
 * test.
 */
package com.lorsavex.ems.ui.local.multiple;

import static com.lorsavex.ems.SessionFixture.awaitUi;
import static com.lorsavex.ems.SessionFixture.awaitVests;
import static com.lorsavex.ems.SessionFixture.cell;
import static com.lorsavex.ems.SessionFixture.dialog;
import static com.lorsavex.ems.SessionFixture.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.SessionFixture;
import com.lorsavex.ems.SessionFixture.TestVest;
import com.lorsavex.ems.bluetooth.GattManager;
import com.lorsavex.ems.models.CorporalZone;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.Training;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.server.DataParser;
import com.lorsavex.ems.ui.local.MainLocalActivity;
import com.lorsavex.ems.utils.PreferencesManagerLocal;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExerciseMultipleLocalActivityTest {

    /**
     * The string vest.until returns for a full play: the command names joined by commas, ending
     * with START.
     */
    private static final String PROGRAM = DataParser.STAGE + "," + DataParser.MAINS + "," + DataParser.LEVELS + ","
            + DataParser.CHRONAXY + "," + DataParser.POTENCY_MAX + "," + DataParser.START;
    private final Application app = RuntimeEnvironment.getApplication();
    private TestVest vest1, vest2;
    private ArrayList<User> participants;
    private ActivityController<ExerciseMultipleLocalActivity> controller;
    private ExerciseMultipleLocalActivity activity;
    private View global, individual;

    @Before
    public void announceVests() throws Exception {
        // awaitVests is given the running count after each vest is created, so the fixture has
        // seen one vest and then two before the participants are read.
        vest1 = new TestVest("A1", "Vest 1");
        awaitVests(1);
        vest2 = new TestVest("B2", "Vest 2");
        awaitVests(2);
        participants = SessionFixture.participants();
    }

    /** Opens the session; the first participant's vest has this force sensor (or none). */
    private void start(String sensor) throws Exception {
        ArrayList<Device> devices = SessionFixture.devices(participants);
        if (sensor != null) {
            // The sensor address becomes the first device's BLE device; the force test later reads
            // it back through getDeviceBle to reach its GATT.
            devices.get(0).setDeviceBle(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sensor));
        }
        // Devices are saved before the activity is built, so they are already stored when it
        // starts.
        PreferencesManagerLocal.getInstance(app).saveDevices(devices);
        controller = Robolectric.buildActivity(ExerciseMultipleLocalActivity.class,
                SessionFixture.intent(ExerciseMultipleLocalActivity.class, participants, false)).setup();
        activity = controller.get();
        // Runs the startup work posted to the main looper before the two pages are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        global = page(activity, ExerciseMultipleGlobalLocalFragment.class);
        individual = page(activity, ExerciseMultipleNormalLocalFragment.class);
        // Discards whatever the vests got while the screen opened, so each test's assertions see
        // only commands caused by its own actions.
        vest1.drain();
        vest2.drain();
    }

    @After
    public void closeVests() {
        // Skipped when no activity was built, or when a test has already destroyed it itself, as
        // the start-button test does.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        vest1.close();
        vest2.close();
        // The default EventBus outlives each test, so sticky events would otherwise reach the next
        // test's screen.
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static void click(View view) {
        // Idling after the click lets the handlers it posted finish before the caller asserts.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the buttons' 300 ms double-click guard pass. */
    private static void later() {
        // 400 ms is longer than the 300 ms guard, so the next click is accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static int image(View page, int id) {
        // Returns the resource id the drawable was created from, so the progress images can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static byte[] mains(int main) {
        // Expected MAINS payload: the first byte is the level; the second is 30 in every case
        // these tests check.
        return new byte[]{(byte) main, 30};
    }

    @Test
    public void globalPlaySendsEachVestItsProgramAndStartAndTheGridShowsThemPlaying() throws Exception {
        start(null);
        click(global.findViewById(R.id.btnPlay));

        assertEquals(PROGRAM, vest1.until(DataParser.START));
        assertEquals(PROGRAM, vest2.until(DataParser.START));
        for (int i = 0; i < 2; i++) {
            // Every participant's cell must show pause and hide play once the global play has
            // reached both vests.
            assertEquals(View.VISIBLE, cell(global, i, R.id.btnPauseUser).getVisibility());
            assertEquals(View.GONE, cell(global, i, R.id.btnPlayUser).getVisibility());
        }
        assertEquals(View.GONE, global.findViewById(R.id.btnPlay).getVisibility());
    }

    @Test
    public void eachVestGetsItsOwnParticipantsLevelsAndTheStoredMaximum100() throws Exception {
        // The local main screen stores the joined vests; the first participant takes the second vest
        Robolectric.buildActivity(MainLocalActivity.class).setup();
        ArrayList<Device> devices = PreferencesManagerLocal.getInstance(app).getAllDevices();
        devices.get(0).setUserAsigned(participants.get(1));
        devices.get(1).setUserAsigned(participants.get(0));
        PreferencesManagerLocal.getInstance(app).saveDevices(devices);
        controller = Robolectric.buildActivity(ExerciseMultipleLocalActivity.class,
                SessionFixture.intent(ExerciseMultipleLocalActivity.class, participants, false)).setup();
        activity = controller.get();
        // The first participant's level of 40 goes to vest2, the vest that participant was given,
        // as soon as the screen opens and before any play.
        assertEquals(40, vest2.await(DataParser.LEVELS).payload[0]);

        click(page(activity, ExerciseMultipleGlobalLocalFragment.class).findViewById(R.id.btnPlay));
        // Play sends POTENCY_MAX 100, the stored maximum, to both vests.
        assertEquals(100, vest2.await(DataParser.POTENCY_MAX).payload[0]);
        assertEquals(100, vest1.await(DataParser.POTENCY_MAX).payload[0]);
    }

    @Test
    public void plusAndMinusStepEveryVestWithin0To100AndSendTheMains() throws Exception {
        start(null);
        // Participant 0 starts at the top of the range, so plus must hold vest1 at 100 while vest2
        // steps from 0 to 1.
        activity.getTrainings().get(0).setLevel(0, 100);
        later();
        click(global.findViewById(R.id.btnPlus));
        assertArrayEquals(mains(100), vest1.await(DataParser.MAINS).payload);
        assertArrayEquals(mains(1), vest2.await(DataParser.MAINS).payload);

        for (int i = 0; i < 2; i++) {
            // later comes before each click; without it the second minus would fall inside the
            // double-click guard and be ignored.
            later();
            click(global.findViewById(R.id.btnMinus));
        }
        // vest1 goes 100 → 99 → 98, while vest2 goes 1 → 0 and then stays at 0, yet MAINS is still
        // sent for both clicks.
        assertArrayEquals(mains(99), vest1.await(DataParser.MAINS).payload);
        assertArrayEquals(mains(98), vest1.await(DataParser.MAINS).payload);
        assertArrayEquals(mains(0), vest2.await(DataParser.MAINS).payload);
        assertArrayEquals(mains(0), vest2.await(DataParser.MAINS).payload);
        assertEquals("98", ((TextView) cell(global, 0, R.id.txtPotency)).getText().toString());
        assertEquals("0", ((TextView) cell(global, 1, R.id.txtPotency)).getText().toString());
    }

    @Test
    public void pauseZeroesAndStopsEveryVestAndStopResetsTheSession() throws Exception {
        start(null);
        // Plays and raises the level, then drains, so the vests hold only what pause sends.
        click(global.findViewById(R.id.btnPlay));
        later();
        click(global.findViewById(R.id.btnPlus));
        vest1.drain();
        vest2.drain();

        click(global.findViewById(R.id.btnPause));
        for (TestVest vest : new TestVest[]{vest1, vest2}) {
            // Each vest must get MAINS 0 and then STOP, in that order; next waits up to the given
            // milliseconds for the next command.
            assertArrayEquals(mains(0), vest.next(2000).payload);
            assertEquals(DataParser.STOP, vest.next(2000).command);
        }
        assertEquals(View.VISIBLE, cell(global, 0, R.id.btnPlayUser).getVisibility());
        assertEquals(View.VISIBLE, global.findViewById(R.id.btnPlay).getVisibility());

        // Stop sends one more STOP to each vest, clears the global-started flag and resets the
        // clock text to "20:00".
        click(global.findViewById(R.id.btnStop));
        assertEquals(DataParser.STOP, vest1.next(2000).command);
        assertEquals(DataParser.STOP, vest2.next(2000).command);
        assertFalse(activity.isStartGlobal());
        assertEquals("20:00", text(global, R.id.txtTime));
    }

    @Test
    public void vestStartButtonsRestartTheSyncAndLeavingEndsItAndTheForceRefresh() throws Exception {
        start("00:11:22:33:44:01");
        // A start-button report from each vest must put both participants' trainings into status
        // 1.
        vest1.report(DataParser.START_BUTTON, new byte[0]);
        vest2.report(DataParser.START_BUTTON, new byte[0]);
        awaitUi(() -> activity.getTrainings().get(0).getTrainingStatus() == 1 && activity.getTrainings().get(1).getTrainingStatus() == 1);

        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // After destruction and a full idle, the main looper must have no scheduled task;
        // Duration.ZERO means none is pending.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aTrainingOfOneSecondOpensStopped() {
        Intent intent = SessionFixture.intent(ExerciseMultipleLocalActivity.class, participants, false);
        Training training = SessionFixture.training();
        // A training of only one second; the activity must open with the global play button
        // showing, so nothing is running.
        training.setTime(1);
        intent.putExtra("android.support.compat.intent.extra.EXTRA_TRAINING", training);
        controller = Robolectric.buildActivity(ExerciseMultipleLocalActivity.class, intent).setup();
        assertEquals(View.VISIBLE, page(controller.get(), ExerciseMultipleGlobalLocalFragment.class).findViewById(R.id.btnPlay).getVisibility());
    }

    @Test
    public void aVestsProgressMovesTimeAndBarsAndItsStopButtonPausesItsParticipant() throws Exception {
        start(null);
        click(global.findViewById(R.id.btnPlay));

        // 600 s left, stimulating, 2000 ms into a 4000 ms phase
        vest1.report(DataParser.PROGRESS, new byte[]{0x02, 0x58, 1, 0x07, (byte) 0xD0});
        // 600 s shows as "10:00"; awaitUi polls because the report arrives off the main thread.
        awaitUi(() -> text(global, R.id.txtTime).equals("10:00"));
        assertEquals(R.drawable.img_progress_global_red, image(global, R.id.imgTime5));
        assertEquals(R.drawable.img_progress_grey_h, image(global, R.id.imgTime6));

        // Drained so the MAINS 0 asserted below can only come from the stop button.
        vest2.drain();
        vest2.report(DataParser.STOP_BUTTON, new byte[0]);
        // The stop button pauses only the second participant; the first keeps its pause button.
        awaitUi(() -> activity.getTrainings().get(1).getTrainingStatus() == 2);
        assertEquals(View.VISIBLE, cell(global, 1, R.id.btnPlayUser).getVisibility());
        assertEquals(View.VISIBLE, cell(global, 0, R.id.btnPauseUser).getVisibility());
        assertArrayEquals(mains(0), vest2.await(DataParser.MAINS).payload);
    }

    @Test
    public void theIndividualPageRunsTheChosenParticipantsVestOnly() throws Exception {
        // A distinct name lets the second participant be found in both the global grid and the
        // individual page's list.
        participants.set(1, new User("Pablo", "", "u2", new ArrayList<CorporalZone>()));
        start(null);
        assertEquals("Pablo", ((TextView) cell(global, 1, R.id.txtName)).getText().toString());
        RecyclerView grid = (RecyclerView) individual.findViewById(R.id.gridParticipants);
        // Without measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 200);
        assertEquals("Pablo", text(grid.findViewHolderForAdapterPosition(1).itemView, R.id.txtName));
        // Tapping the second row selects the second participant, whose training is on Vest 2.
        click(grid.findViewHolderForAdapterPosition(1).itemView);
        assertEquals("Vest 2", activity.getTrainings().get(1).getDevice().getName());

        click(individual.findViewById(R.id.btnPlay));
        assertEquals(PROGRAM, vest2.until(DataParser.START));
        // next returning null within 300 ms means vest1 got nothing.
        assertNull(vest1.next(300));
        assertEquals(View.VISIBLE, individual.findViewById(R.id.btnPause).getVisibility());

        // With an individual session running, global play only shows the exercise_normal_started
        // toast and still sends nothing to vest1.
        click(global.findViewById(R.id.btnPlay));
        assertEquals(app.getString(R.string.exercise_normal_started), ShadowToast.getTextOfLatestToast());
        assertNull(vest1.next(300));
    }

    @Test
    public void aDialogsChangeReachesTheVest() throws Exception {
        start(null);
        click(individual.findViewById(R.id.btnFrequency));
        AlertDialog dialog = dialog(activity);
        ((EditText) dialog.findViewById(R.id.edtNumber)).setText("50");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals(50, vest1.await(DataParser.STAGE).payload[0]);
        assertEquals(app.getString(R.string.btn_frequency) + ": 50", text(activity.getWindow().getDecorView(), R.id.txtFrequencyNormal));
    }

    @Test
    public void theSyncSavesChangedZonesAndEndingReturnsTheParticipantsWithThem() throws Exception {
        // The users are stored first, so the periodic save has stored records to update.
        for (User user : participants) {
            PreferencesManagerLocal.getInstance(app).saveUser(user);
        }
        start(null);
        LinearLayout zones = (LinearLayout) individual.findViewById(R.id.linearZones);
        // Plus on the first zone row raises its level from 40 to 41 and sends it to vest1 at once.
        click(zones.getChildAt(0).findViewById(R.id.btnZonePlus));
        assertEquals(41, vest1.await(DataParser.LEVELS).payload[0]);

        // Thirty idle seconds let the timed save run; only the first user, whose zone changed,
        // gains a "t1" zone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        ArrayList<User> saved = PreferencesManagerLocal.getInstance(app).getAllUsers();
        assertEquals(41, saved.get(0).getCorporalZone("t1").getLeg());
        assertNull(saved.get(1).getCorporalZone("t1"));

        // Going back asks for confirmation; confirming stops vest1 and returns the participants
        // with RESULT_OK.
        activity.onBackPressed();
        click(dialog(activity).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(DataParser.STOP, vest1.await(DataParser.STOP).command);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<User> result = (ArrayList<User>) shadowOf(activity).getResultIntent()
                .getSerializableExtra("android.support.compat.intent.extra.RESULT_PARTICIPANTS");
        assertEquals(41, result.get(0).getCorporalZone("t1").getLeg());
        assertEquals(60, result.get(0).getCorporalZone("t1").getPotency());
    }

    @Test
    public void aForceReadingShowsAsThatParticipantsForceInARunningSession() throws Exception {
        start("00:11:22:33:44:01");
        click(global.findViewById(R.id.btnPlay));
        // With a sensor on the first device, play first shows the max-force loading panel.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLoadingMaxforce).getVisibility());
        // The program reaches vest1 only after these five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(PROGRAM, vest1.until(DataParser.START));

        BluetoothDevice sensor = activity.getTrainings().get(0).getDevice().getDeviceBle();
        BluetoothGatt gatt = shadowOf(sensor).getBluetoothGatts().get(0);
        // Builds a GATT service with the force-measure characteristic and its client descriptor,
        // makes it discoverable and lets it notify, then reports a connection so the activity can
        // find and subscribe to it.
        BluetoothGattService service = new BluetoothGattService(GattManager.FORCE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(GattManager.FORCE_MEASURE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(GattManager.CLIENT_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(sensor).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // One byte is no reading; 0x0123 = 291, little-endian, is
        characteristic.setValue(new byte[]{0x23});
        // The one-byte value is passed through the callback first and must leave no reading; only
        // the two-byte value that follows is shown.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        characteristic.setValue(new byte[]{0x23, 0x01});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        // Lets the posted UI refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("291", ((TextView) cell(global, 0, R.id.txtForce)).getText().toString());
        // The second participant has no sensor, so its force panel stays invisible.
        assertEquals(View.INVISIBLE, cell(global, 1, R.id.relativeMaxForce).getVisibility());
        assertEquals("Force: 291", text(individual, R.id.txtForce));
    }
}
