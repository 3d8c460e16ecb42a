/*
 * Robolectric tests of the login and password-recovery screens against ApiStandIn, a local HTTP
 * server seeded from stubs/api-data.json. setUp points VolleyManager at that server through a
 * system property and clears both the VolleyManager singleton and the default EventBus by
 * reflection, so every test builds them anew. Network answers arrive off the main thread, so the
 * tests poll: they idle the main looper and sleep 20 ms, for up to 300 rounds. tearDown clears the
 * property and stops the server.
 */
package com.lorsavex.ems.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.api.VolleyManager;
import com.lorsavex.ems.stubs.ApiStandIn;
import com.lorsavex.ems.ui.GeneralWebViewActivity;
import com.lorsavex.ems.ui.MainActivity;
import com.lorsavex.ems.ui.local.MainLocalActivity;
import com.lorsavex.ems.utils.PreferencesManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private ApiStandIn server;
    private ActivityController<LoginActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new ApiStandIn("stubs/api-data.json").start(0);
        System.setProperty(VolleyManager.API_URL_PROPERTY, server.url());
        // The private static instance is cleared, so the next use creates a new one after the URL
        // property above has been set.
        Field queue = VolleyManager.class.getDeclaredField("instance");
        queue.setAccessible(true);
        queue.set(null, null);
        // EventBus.getDefault() outlives each test: a fresh bus keeps earlier tests' screens out
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().removeAllStickyEvents();
        System.clearProperty(VolleyManager.API_URL_PROPERTY);
        server.stop();
    }

    /** Idles the main looper until the activity starts another one or finishes. */
    private static Intent awaitNext(Activity activity) throws InterruptedException {
        // Gives up after 300 rounds of 20 ms, about six seconds; returns null when the activity
        // finishes without starting another.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null || activity.isFinishing()) {
                return next;
            }
            Thread.sleep(20);
        }
        fail("nothing happened");
        return null;
    }

    private LoginActivity login(String username, String password) {
        // Each call builds a new LoginActivity and replaces controller, so one test can try
        // several inputs on fresh screens.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.editUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        activity.findViewById(R.id.btnEnter).performClick();
        // Runs the work posted by the click, so validation errors are already shown when login
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void assertError(LoginActivity activity, int errorView, int message) {
        TextView error = activity.findViewById(errorView);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(message), error.getText().toString());
    }

    @Test
    public void goodCredentialsOpenMainOnceWithTheLoginsTokens() throws Exception {
        LoginActivity activity = login("trainer@ems.example", "volt2024");
        Intent next = awaitNext(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        PreferencesManager pref = PreferencesManager.getInstance(activity);
        String access = pref.getAccessToken(), refresh = pref.getRefreshToken();
        assertNotNull(access);
        assertNotNull(refresh);

        // In Android's order the main screen starts before the login screen stops: the main
        // screen's /me answer (a user without tokens) arrives while the login screen still listens
        controller.pause();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Waits until the main screen's answer has replaced the stored user with one that has no
        // access token.
        for (int i = 0; i < 300 && pref.getUser().getAccesToken() != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(pref.getUser().getAccesToken());
        // Once the login screen is stopped, the stored access and refresh tokens must still be the
        // ones from the login.
        controller.stop();
        assertEquals(access, pref.getAccessToken());
        assertEquals(refresh, pref.getRefreshToken());
        // The login screen must not have started a second main screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        main.pause().stop().destroy();
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity activity = login("trainer@ems.example", "wrong");
        // Polls until any toast appears, since the failure answer comes from the server.
        for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.linearLoading).getVisibility());
    }

    @Test
    public void wrongFieldsShowTheirErrors() {
        // Three separate screens: an empty username, a username that is not an email address, and
        // an empty password, each with its own error view and message.
        assertError(login("", "secret"), R.id.txtErrorUsername, R.string.error_required);
        assertError(login("not-an-email", "secret"), R.id.txtErrorUsername, R.string.error_bad_username);
        assertError(login("coach@gym.example", ""), R.id.txtErrorPassword, R.string.error_required);
    }

    @Test
    public void localOpensLocalMode() {
        // The username "local" opens local mode straight away, so no polling is needed.
        Intent next = shadowOf(login("local", "")).getNextStartedActivity();
        assertEquals(MainLocalActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void informationLinkOpensTheStoredLink() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Polls until the app information fetched by the screen has been stored, because the link
        // comes from it.
        for (int i = 0; i < 300 && PreferencesManager.getInstance(activity).getAppInfo() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.findViewById(R.id.txtInformation).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GeneralWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PreferencesManager.getInstance(activity).getAppInfo().getLinks().getProductInfo(),
                next.getStringExtra("android.support.compat.intent.extra.EXTRA_URL"));
    }

    @Test
    public void recoverySendsTheAddressAndCloses() throws Exception {
        RecoveryPassActivity activity = Robolectric.buildActivity(RecoveryPassActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editEmail)).setText("trainer@ems.example");
        activity.findViewById(R.id.btnSend).performClick();
        // Returns once the screen is finishing; the server must then have marked a reset request
        // for that address.
        awaitNext(activity);
        assertTrue(activity.isFinishing());
        assertTrue(server.staff("trainer@ems.example").get("reset_requested").getAsBoolean());
    }
}
