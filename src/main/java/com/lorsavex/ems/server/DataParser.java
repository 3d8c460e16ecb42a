package com.lorsavex.ems.server;

import com.lorsavex.ems.api.events.DeviceStatusEvent;
import com.lorsavex.ems.api.events.PotencyEvent;
import com.lorsavex.ems.api.events.ProgressExerciceEvent;
import com.lorsavex.ems.api.events.StartEvent;
import com.lorsavex.ems.api.events.StopEvent;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The vest link's bytes, one UDP datagram per packet, both ways:
 *
 *   [0] type      0x01 command (app to vest), 0x02 report (vest to app)
 *   [1] command
 *   [2] n         payload length
 *   [3] u         UID length; [4 .. 4+u) the vest's UID in UTF-8
 *   [4+u ..]      n payload bytes
 *
 * One unsigned byte per value, 16-bit values big-endian.
 * Commands (type 0x01):
 *   0x01 stop (n 0)   0x02 restart the paused program (n 0)   0x03 start the program (n 0)
 *   0x04 mains (n 2): main potency, relax potency
 *   0x05 stage (n 13): frequency Hz, stimulation ms (16 bit), ramp down (100 ms units), relax potency,
 *        relax frequency Hz, pause ms (16 bit), relax pulse, ramp up (100 ms units), impulse type,
 *        session time s (16 bit)
 *   0x06 levels, 0x07 chronaxies (10 us units), 0x08 impulse types (n 10 each): one per zone, leg to aux2
 *   0x09 maximum potency (n 1)
 * Reports (type 0x02); the server learns the vest's address and port from any of them:
 *   0x01 hello (n = name length): the vest's name in UTF-8, sent at power on and every few seconds
 *   0x02 progress (n 5): time left s (16 bit), stimulating 1 or pausing 0, ms into the phase (16 bit)
 *   0x03 status (n 1 + f): battery %, firmware version in UTF-8
 *   0x04 potency (n 1): main potency set with the vest's own buttons
 *   0x05 start button (n 0)   0x06 stop button (n 0)
 */
public class DataParser {

    /** The app's UDP port. */
    public static final int PORT = 5005;
    /**
     * Commands and reports reuse the same command numbers, so only this type byte tells them
     * apart.
     */
    public static final byte COMMAND = 0x01, REPORT = 0x02;
    public static final byte STOP = 0x01, RESTART = 0x02, START = 0x03, MAINS = 0x04, STAGE = 0x05, LEVELS = 0x06,
            CHRONAXY = 0x07, IMPULSE_TYPE = 0x08, POTENCY_MAX = 0x09;
    public static final byte HELLO = 0x01, PROGRESS = 0x02, STATUS = 0x03, POTENCY = 0x04, START_BUTTON = 0x05,
            STOP_BUTTON = 0x06;
    public static final Charset UTF8 = Charset.forName("UTF-8");

    /** A packet taken apart. */
    public static class Packet {
        public final byte type, command;
        public final String uid;
        public final byte[] payload;

        Packet(byte type, byte command, String uid, byte[] payload) {
            this.type = type;
            this.command = command;
            this.uid = uid;
            this.payload = payload;
        }
    }

    /**
     * The length byte is written as given and never checked against payload.length, while parse
     * trusts it. The UID must fit in 255 UTF-8 bytes for [3].
     */
    public static byte[] packet(byte type, byte command, byte length, String uid, byte[] payload) {
        byte[] id = uid.getBytes(UTF8);
        byte[] b = new byte[4 + id.length + payload.length];
        b[0] = type;
        b[1] = command;
        b[2] = length;
        b[3] = (byte) id.length;
        System.arraycopy(id, 0, b, 4, id.length);
        System.arraycopy(payload, 0, b, 4 + id.length, payload.length);
        return b;
    }

    /** Null when the datagram is shorter than its header says. */
    public static Packet parse(byte[] b, int length) {
        // Checks against the bytes actually received, not the buffer size. Both lengths are masked
        // to 0..255. Example: u 8 and n 5 need at least 17 bytes. Trailing extra bytes are
        // ignored.
        if (length < 4 || length < 4 + (b[3] & 0xFF) + (b[2] & 0xFF)) {
            return null;
        }
        int u = b[3] & 0xFF;
        // Copies the UID and payload out of b, because the receive buffer is reused for the next
        // datagram.
        return new Packet(b[0], b[1], new String(b, 4, u, UTF8), Arrays.copyOfRange(b, 4 + u, 4 + u + (b[2] & 0xFF)));
    }

    /** The event a vest's report stands for (null for a hello). */
    public static Object toEvent(Packet p, int vestIndex) {
        // Switches on the command alone. The caller passes reports only, and a hello or an unknown
        // command gives null.
        switch (p.command) {
            case PROGRESS:
                // Expects the 5-byte progress payload. Fewer bytes throw here.
                return new ProgressExerciceEvent(u16(p.payload, 0), p.payload[2] != 0, u16(p.payload, 3), vestIndex);
            case STATUS:
                // Byte 0 is the battery percentage and the rest is the firmware version. An empty
                // payload throws.
                return new DeviceStatusEvent(p.uid, p.payload[0] & 0xFF, new String(p.payload, 1, p.payload.length - 1, UTF8));
            case POTENCY:
                return new PotencyEvent(p.uid, p.payload[0] & 0xFF);
            case START_BUTTON:
                return new StartEvent(p.uid);
            case STOP_BUTTON:
                return new StopEvent(p.uid);
            default:
                return null;
        }
    }

    public static int u16(byte[] b, int i) {
        // Big-endian: {0x0F, 0xA0} gives 4000.
        return (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF;
    }

    /**
     * {frequency, stimulation ms, ramp down ms, relax potency, relax frequency, pause ms, relax pulse,
     * ramp up ms, impulse type, session time s}
     */
    public static byte[] sendStage(int[] v) {
        // The 16-bit values go high byte first, so 4000 ms becomes 0x0F, 0xA0. Ramps are sent in
        // 100 ms units and truncated, so 1550 ms goes as 15. Every byte keeps only its low 8 bits.
        return new byte[]{(byte) v[0], (byte) (v[1] >> 8), (byte) v[1], (byte) (v[2] / 100), (byte) v[3], (byte) v[4],
                (byte) (v[5] >> 8), (byte) v[5], (byte) v[6], (byte) (v[7] / 100), (byte) v[8], (byte) (v[9] >> 8), (byte) v[9]};
    }

    /** {main potency, relax potency} */
    public static byte[] sendMains(int[] v) {
        return bytes(v);
    }

    public static byte[] sendLevels(int[] v) {
        return bytes(v);
    }

    /** In 10 us units: 350 us goes as 35. */
    public static byte[] sendChronaxy(int[] v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            // Integer division truncates, so 355 us also goes as 35. Results over 255 keep only
            // their low 8 bits.
            b[i] = (byte) (v[i] / 10);
        }
        return b;
    }

    /** The same impulse type for all ten zones. */
    public static byte[] sendImpulseType(int type) {
        byte[] b = new byte[10];
        Arrays.fill(b, (byte) type);
        return b;
    }

    public static byte[] sendPotencyMax(int[] v) {
        return bytes(v);
    }

    private static byte[] bytes(int[] v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            // Only the low 8 bits are kept, so 300 goes as 44.
            b[i] = (byte) v[i];
        }
        return b;
    }
}
