/*
 * Tests the app's UDP server over loopback, with local DatagramSockets acting as vests. A vest's
 * HELLO report, carrying its name, makes the server learn it into EmsApp.getData(). Later reports
 * become sticky EventBus events, which await takes off the bus, and commands sent by the server
 * are read from the vest's socket and from the local log. Every report is framed with
 * DataParser.packet.
 */
package com.lorsavex.ems.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorsavex.ems.EmsApp;
import com.lorsavex.ems.api.events.DeviceStatusEvent;
import com.lorsavex.ems.api.events.PotencyEvent;
import com.lorsavex.ems.api.events.ProgressExerciceEvent;
import com.lorsavex.ems.api.events.StartEvent;
import com.lorsavex.ems.api.events.StopEvent;
import com.lorsavex.ems.models.LogRegister;
import com.lorsavex.ems.utils.PreferencesManagerLocal;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UDPServerTest {

    private final InetAddress loopback = InetAddress.getLoopbackAddress();

    /**
     * Events are sticky on the default bus and would outlive the test, so they are removed here.
     */
    @After
    public void clearEvents() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    private DatagramSocket vest(String uid, String name) throws Exception {
        // Port 0 lets the system pick a free loopback port, and that port is where the server
        // learns to reach the vest.
        DatagramSocket socket = new DatagramSocket(0, loopback);
        // A three-second receive timeout turns a missing reply into a failure instead of a hang.
        socket.setSoTimeout(3000);
        report(socket, uid, DataParser.HELLO, name.getBytes(DataParser.UTF8));
        return socket;
    }

    private void report(DatagramSocket socket, String uid, byte command, byte[] payload) throws Exception {
        // The length byte is the payload's own length.
        byte[] b = DataParser.packet(DataParser.REPORT, command, (byte) payload.length, uid, payload);
        // Sent to the port the app's server reports.
        socket.send(new DatagramPacket(b, b.length, loopback, EmsApp.getServer().getPort()));
    }

    private static <T> T await(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            // removeStickyEvent both returns and clears the event, so a later await of the same
            // type waits for a new post; up to 300 tries of 10 ms.
            T event = EventBus.getDefault().removeStickyEvent(type);
            if (event != null) {
                return event;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    private static void awaitVests(int count) throws InterruptedException {
        // Waits about three seconds at most, then asserts the exact count, so an extra vest fails
        // too.
        for (int i = 0; i < 300 && EmsApp.getData().getVestsCount() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, EmsApp.getData().getVestsCount());
    }

    @Test
    public void learnsAVestFromItsHelloAndSendsItsCommandsThereAndLogsThem() throws Exception {
        DatagramSocket socket = vest("A1", "Vest 1");
        awaitVests(1);
        Vest vest = EmsApp.getData().getVest(0);
        assertEquals("Vest 1", vest.getname());
        // The learned address is the hello's sender on loopback.
        assertEquals("127.0.0.1", vest.getIP());
        // Idling the main looper runs pending tasks before the broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("Vest Vest 1 connected", broadcasts.get(broadcasts.size() - 1).getStringExtra("MESSAGE_STRING"));

        // Type 0x01, command 0x04, length 0x02 and the payload 40, 20 go to the vest's address.
        EmsApp.getServer().sendMessage(vest.getIP(), vest.UID, new byte[]{0x01}, new byte[]{0x04}, new byte[]{0x02}, new byte[]{40, 20});

        DatagramPacket p = new DatagramPacket(new byte[64], 64);
        socket.receive(p);
        // The bytes match a DataParser packet with uid A1.
        assertArrayEquals(new byte[]{1, 4, 2, 2, 'A', '1', 40, 20}, Arrays.copyOf(p.getData(), p.getLength()));
        List<LogRegister> log = PreferencesManagerLocal.getInstance(RuntimeEnvironment.getApplication()).getAllLog();
        assertEquals("A1", log.get(0).getUuid());
        // The log keeps type and command as hex, 01 and 04, and the payload 40, 20 as 28 and 14.
        assertEquals("0104", log.get(0).getCommand());
        assertEquals("2814", log.get(0).getData());
        socket.close();
    }

    @Test
    public void sendsNothingToAVestItHasNotHeardFrom() {
        try {
            // A uid the server has not heard from throws IllegalArgumentException.
            EmsApp.getServer().sendMessage("127.0.0.1", "NOPE", new byte[]{0x01}, new byte[]{0x03}, new byte[]{0x00}, new byte[]{});
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Nothing is logged for the refused send.
        assertTrue(PreferencesManagerLocal.getInstance(RuntimeEnvironment.getApplication()).getAllLog().isEmpty());
    }

    @Test
    public void reportsBecomeEventsWithTheVestsIndexAndUid() throws Exception {
        DatagramSocket first = vest("A1", "Vest 1");
        awaitVests(1);
        DatagramSocket second = vest("B2", "Vest 2");
        awaitVests(2);

        // 1300 s left, stimulating, 250 ms into the phase
        report(second, "B2", DataParser.PROGRESS, new byte[]{0x05, 0x14, 1, 0x00, (byte) 0xFA});
        ProgressExerciceEvent progress = await(ProgressExerciceEvent.class);
        assertEquals(1300, progress.getTime());
        assertTrue(progress.isEstimulating());
        assertEquals(250, progress.getEstimulationMs());
        // Index 1, as the second vest learned.
        assertEquals(1, progress.getVestIndex());

        // Battery first as one byte, then the firmware version as characters.
        report(second, "B2", DataParser.STATUS, new byte[]{87, '2', '.', '1'});
        DeviceStatusEvent status = await(DeviceStatusEvent.class);
        assertEquals("B2", status.getUid());
        assertEquals(87, status.getBatery());
        assertEquals("2.1", status.getFirmwareVersion());

        report(first, "A1", DataParser.POTENCY, new byte[]{35});
        PotencyEvent potency = await(PotencyEvent.class);
        assertEquals("A1", potency.getUid());
        assertEquals(35, potency.getPotency());
        // Button reports carry no payload; the events keep the reporting vest's uid.
        report(first, "A1", DataParser.START_BUTTON, new byte[0]);
        assertEquals("A1", await(StartEvent.class).getUid());
        report(second, "B2", DataParser.STOP_BUTTON, new byte[0]);
        assertEquals("B2", await(StopEvent.class).getUid());
        first.close();
        second.close();
    }
}
