/*
 * Robolectric tests of the training catalogue screen against the ApiStandIn server, checking which
 * exercise screen a tap opens, what it is passed, and how results flow back. catalogue builds the
 * screen's intent from a one-student list, a demo flag and a server type: type 0 leads to the
 * online exercise, type 1 to the local one. awaitRows polls the main looper until the list has
 * rows and then lays it out, so rows can be tapped. setUp resets the VolleyManager singleton and
 * EmsApi.firstTime before each test, and tearDown clears sticky events, the URL property and the
 * server.
 */
package com.lorsavex.ems.ui.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.api.EmsApi;
import com.lorsavex.ems.api.VolleyManager;
import com.lorsavex.ems.api.events.UserEvent;
import com.lorsavex.ems.models.Training;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.stubs.ApiStandIn;
import com.lorsavex.ems.ui.dialogs.DialogTrainingInformation;
import com.lorsavex.ems.ui.local.multiple.ExerciseMultipleLocalActivity;
import com.lorsavex.ems.ui.training.multiple.ExerciseMultipleActivity;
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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrainingsActivityTest {

    private ApiStandIn server;
    private User loggedIn;

    @Before
    public void setUp() throws Exception {
        server = new ApiStandIn("stubs/api-data.json").start(0);
        System.setProperty(VolleyManager.API_URL_PROPERTY, server.url());
        Field queue = VolleyManager.class.getDeclaredField("instance");
        queue.setAccessible(true);
        queue.set(null, null);
        // Put back to true, so every test starts from the same value whatever earlier tests did.
        EmsApi.firstTime = true;
    }

    @After
    public void tearDown() {
        EventBus.getDefault().removeAllStickyEvents();
        System.clearProperty(VolleyManager.API_URL_PROPERTY);
        server.stop();
    }

    @Subscribe
    public void onUserEvent(UserEvent event) {
        loggedIn = event.getUser();
    }

    private static ArrayList<User> students() {
        // A single student, "Ana"; the local test checks she is what the exercise receives.
        ArrayList<User> students = new ArrayList<>();
        students.add(new User("Ana", "s1"));
        return students;
    }

    private static Intent catalogue(int serverType, boolean demo) {
        return new Intent(RuntimeEnvironment.getApplication(), TrainingsActivity.class)
                .putExtra("android.support.compat.intent.extra.EXTRA_STUDENTS", students())
                .putExtra("android.support.compat.intent.extra.EXTRA_DEMO_MODE", demo)
                .putExtra("android.support.compat.intent.extra.EXTRA_SERVER_TYPE", serverType);
    }

    /** Idles the main looper until the list shows rows. */
    private static RecyclerView awaitRows(Activity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.listTrainings);
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Rows exist once the adapter is set and children are attached; the explicit layout
            // gives them a size, so clicks and touches reach them.
            if (list.getAdapter() != null && list.getChildCount() > 0) {
                list.measure(0, 0);
                list.layout(0, 0, 1000, 2000);
                return list;
            }
            Thread.sleep(20);
        }
        fail("no trainings listed");
        return null;
    }

    private static String rowTitle(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.txtName)).getText().toString();
    }

    @Test
    public void onlineListComesFromTheApiAndADemoTapOpensTheOnlineExerciseInDemoMode() throws Exception {
        // Registered only for the login, then unregistered, so this test object gets no later
        // events.
        EventBus.getDefault().register(this);
        EmsApi.getInstance().doLoginTask("trainer@ems.example", "volt2024");
        for (int i = 0; i < 300 && loggedIn == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        EventBus.getDefault().unregister(this);
        // The token is stored before the catalogue opens, so its requests to the API carry the
        // logged-in trainer's token.
        PreferencesManager.getInstance(RuntimeEnvironment.getApplication()).saveAccessToken(loggedIn.getAccesToken());

        TrainingsActivity activity = Robolectric.buildActivity(TrainingsActivity.class, catalogue(0, true)).setup().get();
        RecyclerView list = awaitRows(activity);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Strength", rowTitle(list, 0));

        // In demo mode, tapping the first row must start the online exercise with the demo flag
        // set and the "Strength" training.
        list.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExerciseMultipleActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("android.support.compat.intent.extra.EXTRA_DEMO_MODE", false));
        assertEquals("Strength", ((Training) started.getSerializableExtra("android.support.compat.intent.extra.EXTRA_TRAINING")).getTitle());
    }

    @Test
    public void localTapOpensTheLocalExerciseAndItsParticipantsGoBackToTheCaller() throws Exception {
        TrainingsActivity activity = Robolectric.buildActivity(TrainingsActivity.class, catalogue(1, true)).setup().get();
        RecyclerView list = awaitRows(activity);
        assertEquals("Endurance", rowTitle(list, 1));

        list.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExerciseMultipleLocalActivity.class.getName(), started.getComponent().getClassName());
        Training training = (Training) started.getSerializableExtra("android.support.compat.intent.extra.EXTRA_TRAINING");
        assertEquals("Endurance", training.getTitle());
        // The local exercise must receive the students passed to the catalogue.
        ArrayList<User> sent = (ArrayList<User>) started.getSerializableExtra("android.support.compat.intent.extra.EXTRA_STUDENTS");
        assertEquals("Ana", sent.get(0).getName());

        // A second participant is added, so the result can show the exercise's list, not the
        // original, being handed back.
        ArrayList<User> trained = students();
        trained.add(new User("Bea", "s2"));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("android.support.compat.intent.extra.RESULT_PARTICIPANTS", trained));
        // On RESULT_OK the catalogue finishes and forwards the two participants unchanged.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, ((ArrayList<User>) shadowOf(activity).getResultIntent()
                .getSerializableExtra("android.support.compat.intent.extra.RESULT_PARTICIPANTS")).size());
    }

    @Test
    public void longPressShowsTheTrainingsValuesAndStartsNoExercise() throws Exception {
        TrainingsActivity activity = Robolectric.buildActivity(TrainingsActivity.class, catalogue(1, false)).setup().get();
        View row = awaitRows(activity).getChildAt(0);
        long down = SystemClock.uptimeMillis();
        // The down event, a one-second idle and then the up event make a press longer than the
        // long-press timeout.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The dialog is found through its simple class name, the tag the screen uses for it.
        DialogTrainingInformation dialog = (DialogTrainingInformation) activity.getSupportFragmentManager()
                .findFragmentByTag(DialogTrainingInformation.class.getSimpleName());
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        String values = ((TextView) shown.findViewById(android.R.id.message)).getText().toString();
        // The message must hold the training's time, frequency and potency; values is the failure
        // message, so a failing test shows the text.
        assertTrue(values, values.contains("Time: 20 min") && values.contains("Frequency: 85 Hz") && values.contains("Potency: 70"));
    }
}
