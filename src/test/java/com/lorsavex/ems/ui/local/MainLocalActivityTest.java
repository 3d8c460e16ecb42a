/*
 * Robolectric tests for MainLocalActivity, the local screen. They cover adding and deleting
 * students, giving participants a vest from AvailableDevicesDialog and releasing it, the demo and
 * start buttons that open TrainingsActivity, and the info dialog shown for a blocked user. Users
 * are seeded through PreferencesManagerLocal before start(). A vest appears when a HELLO report is
 * sent over loopback UDP to the app's server, after which the test polls EmsApp's data. The
 * helpers find views, list rows and dialogs by tag, and idle the main looper after each click so
 * queued work runs before any assertion. tearDown clears sticky EventBus events and closes the
 * vest socket so nothing carries into the next test.
 */
package com.lorsavex.ems.ui.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorsavex.ems.EmsApp;
import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.server.DataParser;
import com.lorsavex.ems.ui.dialogs.AvailableDevicesDialog;
import com.lorsavex.ems.ui.dialogs.InfoUserDialog;
import com.lorsavex.ems.ui.local.dialog.DialogAddUser;
import com.lorsavex.ems.ui.local.dialog.DialogDeleteUser;
import com.lorsavex.ems.ui.training.TrainingsActivity;
import com.lorsavex.ems.utils.PreferencesManagerLocal;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainLocalActivityTest {

    /**
     * Intent extras are read under this prefix followed by the extra's name, such as
     * EXTRA_DEMO_MODE.
     */
    private static final String EXTRA = "android.support.compat.intent.extra.";

    private MainLocalActivity activity;
    private DatagramSocket vest;

    @After
    public void tearDown() {
        // The default EventBus lives for the whole process and replays sticky events to new
        // subscribers, so leftovers would reach the next test's activity.
        EventBus.getDefault().removeAllStickyEvents();
        // Only tests that call vestJoins open a socket, so vest can be null here.
        if (vest != null) {
            vest.close();
        }
    }

    /**
     * The same preferences singleton the activity reads, so data saved before start() is what the
     * screen loads.
     */
    private static PreferencesManagerLocal pref() {
        return PreferencesManagerLocal.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        // setup() takes the activity through create, start and resume; the idle then flushes work
        // posted during startup.
        activity = Robolectric.buildActivity(MainLocalActivity.class).setup().get();
        idle();
    }

    /** A vest on loopback says hello to the app's server; the screen keeps it as a device. */
    private void vestJoins(String uid, String name) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks any free port on loopback; only the destination, the server's port,
        // matters.
        vest = new DatagramSocket(0, loopback);
        byte[] payload = name.getBytes(DataParser.UTF8);
        // The HELLO report carries the uid and the name's UTF-8 bytes, with the payload length
        // packed as a single byte.
        byte[] b = DataParser.packet(DataParser.REPORT, DataParser.HELLO, (byte) payload.length, uid, payload);
        vest.send(new DatagramPacket(b, b.length, loopback, EmsApp.getServer().getPort()));
        // The server receives on another thread, so the loop polls up to 300 × 10 ms = 3 s for a
        // vest to register; if none arrives it ends silently and later assertions fail.
        for (int i = 0; i < 300 && EmsApp.getData().getVestsCount() == 0; i++) {
            Thread.sleep(10);
        }
        // Idling lets the main thread apply UI updates triggered by the new vest.
        idle();
    }

    /** The menu opens the drawer, whose panel switches to the students screen. */
    private void showStudents() {
        ((View) v(R.id.btnMenu)).performClick();
        idle();
        ((View) v(R.id.txtStudents)).performClick();
        idle();
    }

    private <T> T v(int id) {
        // Unchecked cast to whatever view type the caller expects.
        return (T) activity.findViewById(id);
    }

    private View row(int list, int position) {
        // Idling first lets pending adapter changes lay out; findViewHolderForAdapterPosition
        // returns null for a row that is not bound.
        idle();
        return ((RecyclerView) v(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private int rows(int list) {
        // Counts the adapter's items rather than the laid-out children, so rows not yet bound
        // still count.
        return ((RecyclerView) v(list)).getAdapter().getItemCount();
    }

    private DialogFragment dialog(Class<? extends DialogFragment> type) {
        // Dialogs are looked up by a tag equal to their class's simple name, so null means that
        // dialog is not shown.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    private static void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    /** Taps the participant's status, then the first vest of the dialog. */
    private void assignFirstVest(int participant) {
        row(R.id.listParticipants, participant).findViewById(R.id.txtStatus).performClick();
        idle();
        chooseFirstVest();
    }

    private void chooseFirstVest() {
        DialogFragment devices = dialog(AvailableDevicesDialog.class);
        // The vest list is the first child of the AlertDialog's custom frame.
        RecyclerView list = (RecyclerView) ((ViewGroup) devices.getDialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        idle();
        // Position 0 is the only vest in these tests, the one vestJoins registered.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void addsAStudentAndRefusesAnEmptyName() {
        start();
        showStudents();
        ((View) v(R.id.btnAdd)).performClick();
        idle();

        DialogFragment add = dialog(DialogAddUser.class);
        // Pressing OK with an empty name sets an error on the field, saves nothing and leaves the
        // dialog open for the retry below.
        click(add, AlertDialog.BUTTON_POSITIVE);
        EditText name = (EditText) ((ViewGroup) add.getDialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("This field is required", name.getError().toString());
        assertEquals(0, pref().getAllUsers().size());

        name.setText("Ana");
        click(add, AlertDialog.BUTTON_POSITIVE);
        // A valid name closes the dialog and shows the student in the list.
        assertNull(dialog(DialogAddUser.class));
        assertEquals("Ana", text(row(R.id.listStudents, 0), R.id.txtName));
        assertEquals("Ana", pref().getAllUsers().get(0).getName());
        assertEquals(View.GONE, ((View) v(R.id.txtEmpty)).getVisibility());
    }

    @Test
    public void deletesAStudentAndCancelKeepsIt() {
        pref().saveUser(new User("Ana", "a1"));
        start();
        showStudents();

        row(R.id.listStudents, 0).findViewById(R.id.txtDelete).performClick();
        idle();
        // Cancel leaves the student in place; only the positive button deletes.
        click(dialog(DialogDeleteUser.class), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, rows(R.id.listStudents));

        row(R.id.listStudents, 0).findViewById(R.id.txtDelete).performClick();
        idle();
        click(dialog(DialogDeleteUser.class), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, rows(R.id.listStudents));
        assertEquals(0, pref().getAllUsers().size());
        assertEquals(View.VISIBLE, ((View) v(R.id.txtEmpty)).getVisibility());
    }

    @Test
    public void aStudentGetsAVestAndAppearsSelectedAndReleasingItRemovesThem() throws Exception {
        pref().saveUser(new User("Ana", "a1"));
        start();
        vestJoins("V1", "Vest 1");

        assignFirstVest(0);
        // The stored device shows both the vest's uid from the HELLO and the user it now belongs
        // to.
        Device device = pref().getAllDevices().get(0);
        assertEquals("V1", device.getUidString());
        assertEquals("a1", device.getUserAsigned().getId());
        assertEquals("Ana", text(row(R.id.listSelected, 0), R.id.txtName));
        assertEquals(View.GONE, ((View) v(R.id.txtEmptySelected)).getVisibility());
        View participant = row(R.id.listParticipants, 0);
        assertEquals("Selected", text(participant, R.id.txtStatus));
        assertEquals("Vest 1", text(participant, R.id.txtEms));
        // No Bluetooth here: the sensor scan hands null, the row asks for a sensor.
        assertEquals("Force sensor", text(participant, R.id.txtMaxForce));
        // Choosing a vest leaves the device dialog showing; the negative button closes it.
        click(dialog(AvailableDevicesDialog.class), AlertDialog.BUTTON_NEGATIVE);
        assertNull(dialog(AvailableDevicesDialog.class));

        // Tapping the status of a participant who already has a vest releases it instead of
        // opening the dialog.
        row(R.id.listParticipants, 0).findViewById(R.id.txtStatus).performClick();
        idle();
        assertEquals(0, rows(R.id.listSelected));
        assertEquals(View.VISIBLE, ((View) v(R.id.txtEmptySelected)).getVisibility());
        assertNull(pref().getAllDevices().get(0).getUserAsigned());
        assertEquals("Assign vest", text(row(R.id.listParticipants, 0), R.id.txtStatus));

        // The selected list's own control releases too.
        assignFirstVest(0);
        click(dialog(AvailableDevicesDialog.class), AlertDialog.BUTTON_NEGATIVE);
        // The selected list's own txtRemove releases the vest just as tapping the status does.
        row(R.id.listSelected, 0).findViewById(R.id.txtRemove).performClick();
        idle();
        assertEquals(0, rows(R.id.listSelected));
        assertNull(pref().getAllDevices().get(0).getUserAsigned());
    }

    @Test
    public void theDemoUserTakesAVestAndStartsADemo() throws Exception {
        start();
        vestJoins("V1", "Vest 1");

        ((View) v(R.id.btnDemo)).performClick();
        idle();
        chooseFirstVest();

        assertNull(dialog(AvailableDevicesDialog.class));
        // Choosing the vest for the demo closes the dialog and launches TrainingsActivity in demo
        // mode with a single user named "Demo".
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrainingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(true, intent.getBooleanExtra(EXTRA + "EXTRA_DEMO_MODE", false));
        ArrayList<User> students = (ArrayList<User>) intent.getSerializableExtra(EXTRA + "EXTRA_STUDENTS");
        assertEquals("Demo", students.get(0).getName());

        // Back from the demo (request code 0): every vest is free and nobody stays selected.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // Idling lets the result handling update the lists before the checks.
        idle();
        assertEquals(0, rows(R.id.listSelected));
        assertEquals(View.VISIBLE, ((View) v(R.id.txtEmptySelected)).getVisibility());
        assertNull(pref().getAllDevices().get(0).getUserAsigned());
    }

    @Test
    public void startNeedsSomeoneSelectedAndOpensTrainingsWithThem() throws Exception {
        pref().saveUser(new User("Ana", "a1"));
        pref().saveUser(new User("Ben", "b1"));
        start();
        vestJoins("V1", "Vest 1");

        ((View) v(R.id.btnStart)).performClick();
        // With nobody selected the button only shows this toast, and no activity is started.
        assertEquals("Select at least one participant", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Participant 1 is Ben, so only Ben is handed to the trainings screen even though Ana
        // exists.
        assignFirstVest(1);
        click(dialog(AvailableDevicesDialog.class), AlertDialog.BUTTON_NEGATIVE);
        ((View) v(R.id.btnStart)).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrainingsActivity.class.getName(), intent.getComponent().getClassName());
        // A start from this screen passes server type 1 and demo mode false.
        assertEquals(1, intent.getIntExtra(EXTRA + "EXTRA_SERVER_TYPE", 0));
        assertEquals(false, intent.getBooleanExtra(EXTRA + "EXTRA_DEMO_MODE", true));
        ArrayList<User> students = (ArrayList<User>) intent.getSerializableExtra(EXTRA + "EXTRA_STUDENTS");
        assertEquals(1, students.size());
        assertEquals("Ben", students.get(0).getName());
        // A session left with no result keeps the screen
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void aBlockedUserGetsTheInfoDialogBeforeTheVestList() {
        // A user parsed from JSON with block set and a message, the fields the info dialog depends
        // on.
        pref().saveUser(new Gson().fromJson("{\"id\":\"h1\",\"name\":\"Hugo\",\"block\":true,\"message\":\"Unpaid membership\"}", User.class));
        start();

        row(R.id.listParticipants, 0).findViewById(R.id.txtStatus).performClick();
        idle();
        // For a blocked user, tapping the status shows the info dialog with the user's message
        // instead of the vest list; its positive button then opens the vest list.
        assertNull(dialog(AvailableDevicesDialog.class));
        DialogFragment info = dialog(InfoUserDialog.class);
        assertNotNull(info);
        assertEquals("Unpaid membership", ((TextView) info.getDialog().findViewById(android.R.id.message)).getText().toString());

        click(info, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(dialog(AvailableDevicesDialog.class));
    }
}
