package com.lorsavex.ems.ui.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.ui.local.MainLocalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity login(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        activity.findViewById(R.id.btnEnter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void assertError(LoginActivity activity, int errorView, int message) {
        TextView error = activity.findViewById(errorView);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(message), error.getText().toString());
    }

    @Test
    public void wrongFieldsShowTheirErrors() {
        assertError(login("", "secret"), R.id.txtErrorUsername, R.string.error_required);
        assertError(login("not-an-email", "secret"), R.id.txtErrorUsername, R.string.error_bad_username);
        assertError(login("coach@gym.example", ""), R.id.txtErrorPassword, R.string.error_required);
    }

    @Test
    public void localOpensLocalMode() {
        Intent next = shadowOf(login("local", "")).getNextStartedActivity();
        assertEquals(MainLocalActivity.class.getName(), next.getComponent().getClassName());
    }
}
