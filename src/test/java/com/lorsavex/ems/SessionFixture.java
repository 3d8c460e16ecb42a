package com.lorsavex.ems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.lorsavex.ems.models.CorporalZone;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.Training;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.server.DataParser;

import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** What the session tests share: vests on loopback, a training, participants and their vests. */
public class SessionFixture {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** A vest on loopback that announced itself to the app's server. */
    public static class TestVest {
        public final String uid;
        private final DatagramSocket socket;

        public TestVest(String uid, String name) throws Exception {
            this.uid = uid;
            // Port 0 lets the system pick a free port, so each vest has its own.
            socket = new DatagramSocket(0, LOOPBACK);
            socket.setSoTimeout(2000);
            // The vest announces itself at once, with its name as the payload. Create vests before
            // awaitVests counts them.
            report(DataParser.HELLO, name.getBytes(DataParser.UTF8));
        }

        public void report(byte command, byte[] payload) throws Exception {
            // Payloads must stay under 128 bytes: the length is cast to a byte, so 200 would go
            // out as -56.
            byte[] b = DataParser.packet(DataParser.REPORT, command, (byte) payload.length, uid, payload);
            // Sent on loopback to the port the app's server listens on.
            socket.send(new DatagramPacket(b, b.length, LOOPBACK, EmsApp.getServer().getPort()));
        }

        /** The next command the app sent this vest, or null when none comes within the timeout. */
        public DataParser.Packet next(int timeoutMs) throws Exception {
            // Set on every call, so it overrides the 2000 ms from the constructor.
            socket.setSoTimeout(timeoutMs);
            // A 512-byte buffer, so longer datagrams are cut to 512 bytes.
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                return null;
            }
            // Only the received length is parsed, not the whole buffer.
            return DataParser.parse(p.getData(), p.getLength());
        }

        /** The commands received until this one (included), as command codes. */
        public String until(byte command) throws Exception {
            StringBuilder codes = new StringBuilder();
            DataParser.Packet p;
            do {
                p = next(2000);
                if (p == null) {
                    // fail throws, so a missing command ends the test here.
                    fail("No command " + command + " after " + codes);
                }
                // Codes are joined by commas, with no leading comma.
                codes.append(codes.length() > 0 ? "," : "").append(p.command);
            } while (p.command != command);
            return codes.toString();
        }

        /** The next command with this code (others are skipped). */
        public DataParser.Packet await(byte command) throws Exception {
            DataParser.Packet p;
            do {
                // Each wait has its own 2 s limit, so many skipped commands can stretch the total.
                p = next(2000);
                if (p == null) {
                    fail("No command " + command);
                }
            } while (p.command != command);
            return p;
        }

        /** Drops what was received so far. */
        public void drain() throws Exception {
            // Stops at the first 150 ms gap, so a vest still receiving within 150 ms keeps the
            // loop going.
            while (next(150) != null) {
            }
        }

        public void close() {
            socket.close();
        }
    }

    public static void awaitVests(int count) throws InterruptedException {
        // Polls up to 300 × 10 ms, about 3 s, then asserts the exact count, so finding more vests
        // than expected also fails.
        for (int i = 0; i < 300 && EmsApp.getData().getVestsCount() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, EmsApp.getData().getVestsCount());
    }

    /** Idles the main looper until the condition holds (vest reports reach the screens through it). */
    public static void awaitUi(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 10 ms, about 2 s plus the idle time.
        for (int i = 0; i < 200; i++) {
            // Idled before each check, so posted work reaches the views first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("Condition not met");
    }

    public static Training training() {
        // levels and chronaxys hold 11 entries each.
        return new Gson().fromJson("{\"id\": \"t1\", \"title\": \"Strength\", \"time\": 1200, \"frequency\": 85, \"frequency_relax\": 7,"
                + " \"pulse_relax\": 250, \"potency_relax\": 30, \"estimulation_time\": 4000, \"pause_time\": 4000, \"ramp_up\": 500,"
                + " \"ramp_down\": 500, \"impulse_type\": 0, \"levels\": [70, 30, 30, 25, 25, 25, 30, 25, 20, 0, 0],"
                + " \"chronaxys\": [0, 350, 350, 350, 350, 350, 350, 350, 350, 0, 0]}", Training.class);
    }

    /** Lucia (a saved zone for t1: LEG 40, potency 60) and Pablo (none), on vests A1 and B2. */
    public static ArrayList<User> participants() {
        ArrayList<CorporalZone> zones = new ArrayList<>();
        zones.add(new CorporalZone("t1", 35, 25, 32, 30, 28, 40, 38, 30, 0, 0, 350, 350, 350, 350, 350, 350, 350, 350, 0, 0, 60));
        ArrayList<User> users = new ArrayList<>();
        users.add(new User("Lucia", "Martin", "u1", zones));
        users.add(new User("Pablo", "Garcia", "u2", new ArrayList<CorporalZone>()));
        return users;
    }

    /** The participant screens' vests: A1 "Vest 1" for the first participant, B2 "Vest 2" for the second. */
    public static ArrayList<Device> devices(ArrayList<User> participants) {
        ArrayList<Device> devices = new ArrayList<>();
        devices.add(new Device("A1", "Vest 1", "Vest 1", 80, true));
        devices.add(new Device("B2", "Vest 2", "Vest 2", 90, true));
        // The first participant gets A1 and the second gets B2, so the list needs at least two
        // participants.
        devices.get(0).setUserAsigned(participants.get(0));
        devices.get(1).setUserAsigned(participants.get(1));
        return devices;
    }

    /** As the training catalogue opens a session. */
    public static Intent intent(Class<?> activity, ArrayList<User> participants, boolean demo) {
        // Passing demo as true makes the session skip the results post when it ends.
        return new Intent(RuntimeEnvironment.getApplication(), activity)
                .putExtra("android.support.compat.intent.extra.EXTRA_TRAINING", training())
                .putExtra("android.support.compat.intent.extra.EXTRA_STUDENTS", participants)
                .putExtra("android.support.compat.intent.extra.EXTRA_DEMO_MODE", demo);
    }

    /** The session's page of this type (the individual and global pages share view ids). */
    public static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only an exact class match counts, so a subclass page doesn't match. The first match
            // is returned.
            if (fragment.getClass() == type) {
                // The page's own root view. Searching it avoids finding the other page's view that
                // has the same id.
                return fragment.getView();
            }
        }
        throw new AssertionError("No page " + type.getSimpleName());
    }

    /** The dialog the session shows last (after a click that opens one). */
    public static AlertDialog dialog(FragmentActivity activity) {
        // Runs pending transactions, so a dialog that was just shown is among the fragments.
        activity.getSupportFragmentManager().executePendingTransactions();
        AlertDialog dialog = null;
        // The last DialogFragment in the list wins, and null is returned when there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                // The cast assumes the dialog is an AlertDialog.
                dialog = (AlertDialog) ((DialogFragment) fragment).getDialog();
            }
        }
        return dialog;
    }

    /** A cell's view of the global grid, laid out. */
    public static View cell(View globalPage, int position, int id) {
        RecyclerView grid = (RecyclerView) globalPage.findViewById(R.id.gridGlobal);
        // Measured and laid out at 1000 × 1000 px so the grid creates its holders. Without this,
        // findViewHolderForAdapterPosition finds none.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 1000);
        // Throws when the position lies outside the laid-out area, because the holder is then
        // null.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }
}
