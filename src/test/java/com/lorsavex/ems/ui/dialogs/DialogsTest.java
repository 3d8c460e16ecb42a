/*
 * Robolectric tests for the numeric dialogs (ramp, relax, time, potency, frequency) and the
 * standard dialog, each shown in a fresh FragmentActivity. A test types into a dialog's rows,
 * presses a button and checks what the listener received. Listeners write their arguments into the
 * shared got array, and assertions compare the whole array, so slots a listener does not set must
 * stay 0.
 */
package com.lorsavex.ems.ui.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Training;
import com.lorsavex.ems.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * JUnit makes a new instance for each test, so got starts at zeros every time; slot 0 holds
     * the button flag as 1 or 0.
     */
    private final int[] got = new int[4];

    private static AlertDialog show(DialogFragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment.show(activity.getSupportFragmentManager(), "dialog");
        // Committing the pending transaction at once makes getDialog return the built dialog
        // instead of null.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (AlertDialog) fragment.getDialog();
    }

    private static EditText field(AlertDialog dialog, int row) {
        // Every row reuses the edtNumber id, so a search from the dialog finds only the first
        // field; climbing two parents reaches the container, and its nth child gives the nth row's
        // field.
        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.edtNumber).getParent().getParent();
        return (EditText) rows.getChildAt(row).findViewById(R.id.edtNumber);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets work queued by the click, including the listener call, run before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rampIsEditedInSecondsAndHandedInMs() {
        AlertDialog dialog = show(RampDialog.newInstance((button, up, down) -> {
            got[0] = button ? 1 : 0; got[1] = up; got[2] = down;
        }, 1500, 2000));
        // The ramp is handed in as 1500 ms and shown as 1.5 seconds.
        assertEquals("1.5", field(dialog, 0).getText().toString());
        // Typing 0.5 seconds comes back as 500 ms, while the untouched 1500 passes through
        // unchanged.
        field(dialog, 1).setText("0.5");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new int[]{1, 1500, 500, 0}, got);
    }

    @Test
    public void cancellingRelaxHandsFalse() {
        // Setting -1 first means a 0 afterwards proves the listener ran and was told false.
        got[0] = -1;
        AlertDialog dialog = show(RelaxDialog.newInstance((button, frequency, pulse, potency) -> got[0] = button ? 1 : 0, 5, 200, 30));
        field(dialog, 2).setText("40");
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, got[0]);
    }

    @Test
    public void timeIsEditedInMinutesAndKeepsItsMode() {
        AlertDialog dialog = show(TimeDialog.newInstance((button, time, mode) -> {
            got[0] = button ? 1 : 0; got[1] = time; got[2] = mode;
        }, 1200, 1));
        // 1200 seconds shows as "20.0" minutes; typing 25 hands back 25 × 60 = 1500 and the mode 1
        // unchanged.
        assertEquals("20.0", field(dialog, 0).getText().toString());
        field(dialog, 0).setText("25");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new int[]{1, 1500, 1, 0}, got);
    }

    @Test
    public void potencyIsCappedAt100AndAnEmptyFieldKeepsItsValue() {
        AlertDialog dialog = show(PotencyDialog.newInstance((button, value, mode) -> got[1] = value, 0, 40));
        // The typed 150 comes back as 100.
        field(dialog, 0).setText("150");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(100, got[1]);
        dialog = show(FrequencyDialog.newInstance((button, frequency) -> got[1] = frequency, 85));
        // Clearing the field hands back the frequency it opened with, 85.
        field(dialog, 0).setText("");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(85, got[1]);
    }

    @Test
    public void standardDialogAppliesOrSaves() {
        Training training = new Training();
        training.setUser(new User("Ana", "1"));
        // The positive button hands option 1 and the neutral button option 2.
        click(show(StandardDialog.newInstance(option -> got[0] = option, training)), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, got[0]);
        click(show(StandardDialog.newInstance(option -> got[0] = option, training)), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(2, got[0]);
    }
}
