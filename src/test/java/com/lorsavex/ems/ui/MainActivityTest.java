/*
 * Exercises MainActivity through its views against an ApiStandIn server and the app's UDP server.
 * Setup logs in by filling and clicking LoginActivity's own fields, polls for the activity the
 * login starts, builds MainActivity from that intent and waits until the participant list shows
 * its first page of 20, so every test starts from that state. Helpers idle the main looper before
 * reading RecyclerView rows, since rows exist only once bound and laid out. learnVest makes a vest
 * known by sending a HELLO datagram, and the assign helper gives the first student that vest
 * through the devices dialog, so tests using it learn a vest first.
 */
package com.lorsavex.ems.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorsavex.ems.EmsApp;
import com.lorsavex.ems.R;
import com.lorsavex.ems.api.EmsApi;
import com.lorsavex.ems.api.VolleyManager;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.server.DataParser;
import com.lorsavex.ems.stubs.ApiStandIn;
import com.lorsavex.ems.ui.dialogs.AvailableDevicesDialog;
import com.lorsavex.ems.ui.dialogs.InfoUserDialog;
import com.lorsavex.ems.ui.login.LoginActivity;
import com.lorsavex.ems.ui.training.TrainingsActivity;
import com.lorsavex.ems.utils.PreferencesManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ApiStandIn server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server and VolleyManager, with firstTime back at true, before the
        // login below sends its first request.
        server = new ApiStandIn("stubs/api-data.json").start(0);
        System.setProperty(VolleyManager.API_URL_PROPERTY, server.url());
        Field queue = VolleyManager.class.getDeclaredField("instance");
        queue.setAccessible(true);
        queue.set(null, null);
        EmsApi.firstTime = true;
        // EventBus.getDefault() outlives each test: a fresh bus keeps earlier tests' screens out
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);

        // Logs in as the app does, then opens the screen the login starts
        ActivityController<LoginActivity> loginController = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = loginController.get();
        ((EditText) login.findViewById(R.id.editUsername)).setText("trainer@ems.example");
        ((EditText) login.findViewById(R.id.editPassword)).setText("volt2024");
        // The click sends the login request; the loop below waits for the screen it starts on
        // success.
        login.findViewById(R.id.btnEnter).performClick();
        Intent next = null;
        // Up to 300 rounds of 20 ms, idling the main looper so the response is delivered.
        for (int i = 0; i < 300 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(login).getNextStartedActivity();
        }
        // The login screen is taken through the rest of its lifecycle before MainActivity is
        // built.
        loginController.pause().stop().destroy();
        // Built from the started intent, so whatever the login put in it reaches MainActivity.
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        activity = controller.get();
        final RecyclerView list = activity.findViewById(R.id.listParticipants);
        // The first page of students has 20 entries, and every test relies on it being loaded.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 20;
            }
        });
    }

    @After
    public void tearDown() {
        // MainActivity is destroyed before the bus is cleared and the server stopped.
        controller.pause().stop().destroy();
        EventBus.getDefault().removeAllStickyEvents();
        System.clearProperty(VolleyManager.API_URL_PROPERTY);
        server.stop();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // About six seconds at most: each round idles the main looper, then checks the condition.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met");
    }

    private View row(int list, int position) {
        RecyclerView recycler = activity.findViewById(list);
        // Idling first lets pending binds and layout happen, since
        // findViewHolderForAdapterPosition finds only rows that are laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(int list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.txtName)).getText().toString();
    }

    private void scrollToBottom() {
        NestedScrollView scroll = activity.findViewById(R.id.scroll);
        shadowOf(Looper.getMainLooper()).idle();
        // Content height minus viewport height is the largest scroll offset, the bottom of the
        // list.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
    }

    @Test
    public void reachingTheBottomLoadsTheNextPageUntilTheTotal() throws Exception {
        final RecyclerView list = activity.findViewById(R.id.listParticipants);
        assertEquals("Lucia Martin", name(R.id.listParticipants, 0));

        // Reaching the bottom asks for page 2, which brings the count to 23 and puts the last
        // student at index 22.
        scrollToBottom();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 23;
            }
        });
        assertEquals("Noelia Ortiz", name(R.id.listParticipants, 22));

        // All 23 are loaded: the bottom asks for nothing more
        scrollToBottom();
        // The loading row stays hidden because no request is made.
        assertEquals(View.GONE, activity.findViewById(R.id.linearLoading).getVisibility());

        // A new view of the list starts again at the first page
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        // Detaching and attaching rebuilds the fragment's view, which loads again from page 1 with
        // 20 students.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ((RecyclerView) activity.findViewById(R.id.listParticipants)).getAdapter().getItemCount() == 20;
            }
        });
        assertEquals("Lucia Martin", name(R.id.listParticipants, 0));
    }

    @Test
    public void typingFiltersByName() {
        ((EditText) activity.findViewById(R.id.editSearch)).setText("PAB");
        // Filtering is local and immediate: the count is checked without waiting, and upper-case
        // PAB matches one name, so case is ignored.
        RecyclerView list = activity.findViewById(R.id.listParticipants);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Pablo Garcia", name(R.id.listParticipants, 0));
    }

    @Test
    public void searchShowsTheServersResultsAndCloseRestoresTheList() throws Exception {
        EditText edit = activity.findViewById(R.id.editSearch);
        edit.setText("Ortiz");
        // The search action sends the term to the server and shows its answers in a second list.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final RecyclerView search = activity.findViewById(R.id.listSearch);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return search.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(1, search.getAdapter().getItemCount());
        assertEquals("Noelia Ortiz", name(R.id.listSearch, 0));

        // The search icon closes the search: results hidden, full list shown, text cleared and the
        // first page of 20 back.
        activity.findViewById(R.id.imgSearch).performClick();
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listParticipants).getVisibility());
        assertEquals("", edit.getText().toString());
        assertEquals(20, ((RecyclerView) activity.findViewById(R.id.listParticipants)).getAdapter().getItemCount());
    }

    @Test
    public void aBlockedUserGetsTheInfoDialogBeforeTheVests() {
        assertEquals("Hugo Sanchez", name(R.id.listParticipants, 3));
        // Clicking the status of the fourth row, a blocked student, opens the info dialog and not
        // the vest list.
        row(R.id.listParticipants, 3).findViewById(R.id.txtStatus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dialogs are looked up by their class's simple name, the tag they are shown with.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(InfoUserDialog.class.getSimpleName()));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(AvailableDevicesDialog.class.getSimpleName()));
    }

    /** A vest says hello to the app's server, which stores it with what the API says of it. */
    private void learnVest(String uid, String name) throws Exception {
        // Port 0 gives any free port; the socket closes right after the hello, since only its
        // datagram matters.
        DatagramSocket vest = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        byte[] hello = name.getBytes(DataParser.UTF8);
        byte[] b = DataParser.packet(DataParser.REPORT, DataParser.HELLO, (byte) hello.length, uid, hello);
        vest.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), EmsApp.getServer().getPort()));
        vest.close();
        final PreferencesManager pref = PreferencesManager.getInstance(activity);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The vest counts as learned once preferences hold one device.
                return pref.getAllDevices().size() == 1;
            }
        });
    }

    /** Lucia takes the one stored vest from the vest list. */
    private void assignVestToLucia() {
        // Clicking the first student's status opens the vest list dialog.
        row(R.id.listParticipants, 0).findViewById(R.id.txtStatus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AvailableDevicesDialog dialog = (AvailableDevicesDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(AvailableDevicesDialog.class.getSimpleName());
        // The dialog's list lives in its own window, so it is searched from that window's decor
        // view.
        RecyclerView vests = find(dialog.getDialog().getWindow().getDecorView(), RecyclerView.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the first vest assigns it to that student.
        vests.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first: the view itself first, then each child in order; null if nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void learnedVestsBecomeNamedDevices() throws Exception {
        learnVest("E1A20001", "Chaleco A");
        Device device = PreferencesManager.getInstance(activity).getAllDevices().get(0);
        // The uid and name come from the hello; the user-facing name and the potency come from the
        // API.
        assertEquals("E1A20001", device.getUidString());
        assertEquals("Chaleco A", device.getName());
        assertEquals("Vest 1", device.getNameUser());
        assertEquals(100, device.getPotency());

        // The drawer lists the learned vest; choosing it shows what the API says of it
        assertEquals("Chaleco A", name(R.id.listDevices, 0));
        // Choosing the drawer row shows the API's name, potency and availability for the vest.
        row(R.id.listDevices, 0).performClick();
        assertEquals("Vest 1: potency 100, available", ((TextView) activity.findViewById(R.id.txtDeviceInfo)).getText().toString());
    }

    @Test
    public void demoAfterTheVestsInformationListsThatVest() throws Exception {
        learnVest("E1A20001", "Chaleco A");
        // Demo opens the vest dialog listing the learned vest, and the stored devices stay at one.
        activity.findViewById(R.id.btnDemo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AvailableDevicesDialog dialog = (AvailableDevicesDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(AvailableDevicesDialog.class.getSimpleName());
        RecyclerView vests = find(dialog.getDialog().getWindow().getDecorView(), RecyclerView.class);
        assertEquals(1, vests.getAdapter().getItemCount());
        assertEquals(1, PreferencesManager.getInstance(activity).getAllDevices().size());
    }

    @Test
    public void aStudentGetsAVestAndIsSelectedUntilReleased() throws Exception {
        learnVest("E1A20001", "Chaleco A");
        assignVestToLucia();

        View lucia = row(R.id.listParticipants, 0);
        // The first row shows the selected status and the vest's name.
        assertEquals(activity.getString(R.string.training_status_selected), ((TextView) lucia.findViewById(R.id.txtStatus)).getText().toString());
        assertEquals("Vest 1", ((TextView) lucia.findViewById(R.id.txtEms)).getText().toString());
        // Her row, bound again to a student with no vest, shows that student's free status
        RecyclerView list = activity.findViewById(R.id.listParticipants);
        // Binding the same holder to position 1 checks that the adapter resets status and vest
        // label, so a reused row carries no earlier vest.
        list.getAdapter().onBindViewHolder(list.findViewHolderForAdapterPosition(0), 1);
        assertEquals(activity.getString(R.string.training_status_available), ((TextView) lucia.findViewById(R.id.txtStatus)).getText().toString());
        assertEquals(View.GONE, lucia.findViewById(R.id.txtEms).getVisibility());
        // The selected list shows the student by first name and hides its empty message.
        assertEquals("Lucia", name(R.id.listSelected, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.txtEmptySelected).getVisibility());

        // The selected row's control releases the vest
        row(R.id.listSelected, 0).findViewById(R.id.txtRemove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing empties the selected list, shows the empty message and clears the device's
        // assigned user.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.listSelected)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtEmptySelected).getVisibility());
        assertNull(PreferencesManager.getInstance(activity).getAllDevices().get(0).getUserAsigned());
    }

    @Test
    public void startOpensTheTrainingsWithTheSelectedStudents() throws Exception {
        learnVest("E1A20001", "Chaleco A");
        assignVestToLucia();
        // Start opens TrainingsActivity with the selected students in a serializable extra.
        activity.findViewById(R.id.btnStart).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrainingsActivity.class.getName(), next.getComponent().getClassName());
        // Only the student who has a vest, u1, is in the extra.
        ArrayList<User> students = (ArrayList<User>) next.getSerializableExtra("android.support.compat.intent.extra.EXTRA_STUDENTS");
        assertEquals(1, students.size());
        assertEquals("u1", students.get(0).getId());
        // A session left with no result keeps the screen
        shadowOf(activity).receiveResult(next, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void logoutReturnsToLoginWithPreferencesCleared() throws Exception {
        // Logout finishes the screen, so the wait is on isFinishing.
        activity.findViewById(R.id.btnLogout).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // The application's next started activity is the login screen, and the token and user are
        // gone from preferences.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(PreferencesManager.getInstance(activity).getAccessToken());
        assertNull(PreferencesManager.getInstance(activity).getUser());
    }

    @Test
    public void aColourChoiceIsSavedAndApplied() throws Exception {
        // The trainer's colour (3, blue) is the one marked
        assertEquals(View.VISIBLE, row(R.id.listColors, 3).findViewById(R.id.imgSelected).getVisibility());
        // Colour 0 is chosen, then saved.
        row(R.id.listColors, 0).performClick();
        activity.findViewById(R.id.btnSaveColor).performClick();

        final PreferencesManager pref = PreferencesManager.getInstance(activity);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The saved colour ends up as the green theme in preferences.
                return pref.getColorTheme() == R.style.AppThemeGreen;
            }
        });
        JsonObject configuration = server.staff("trainer@ems.example").getAsJsonObject("user").getAsJsonObject("configuration");
        // The server's copy holds colour 0 while the unit of length stays cm.
        assertEquals(0, configuration.get("color").getAsInt());
        assertEquals("cm", configuration.get("unit_of_length").getAsString());
        assertEquals(0, pref.getUser().getConfiguration().getColor());

        // The screen is built again in the new theme
        shadowOf(Looper.getMainLooper()).idle();
        View background = controller.get().findViewById(R.id.relativeBackground);
        // The background takes the green theme's primary dark colour.
        assertEquals(ContextCompat.getColor(activity, R.color.greenPrimaryDark), ((ColorDrawable) background.getBackground()).getColor());
    }
}
