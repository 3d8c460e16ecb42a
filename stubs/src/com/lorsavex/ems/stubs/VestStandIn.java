package com.lorsavex.ems.stubs;

import com.lorsavex.ems.server.DataParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stands in for an EMS suit ("vest") on the app's UDP link, by DataParser's layout. Plain JDK:
 *
 *   java -cp target/classes com.lorsavex.ems.stubs.VestStandIn UID NAME [APP_PORT]
 *
 * It announces itself (hello and status) to the app on 127.0.0.1 every 2 s, obeys the commands
 * sent to its UID, counts a started session down in stimulation and pause phases, reporting
 * progress every 100 ms, and takes its buttons as typed lines: start, stop, up, down.
 */
public class VestStandIn {

    private static final int TICK = 100;

    private final String uid, name;
    private final InetAddress app = InetAddress.getLoopbackAddress();
    private final int appPort;
    private final DatagramSocket socket;

    private int[] stage = new int[10];
    private int potency, relaxPotency, maxPotency, battery = 100, ticks;
    private int[] levels = new int[10], chronaxy = new int[10], impulseTypes = new int[10];
    private boolean running, stimulating;
    private int timeLeftMs, phaseMs;

    VestStandIn(String uid, String name, int appPort) throws IOException {
        this.uid = uid;
        this.name = name;
        this.appPort = appPort;
        socket = new DatagramSocket(0, app);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: VestStandIn UID NAME [APP_PORT]");
            System.exit(2);
        }
        final VestStandIn vest = new VestStandIn(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : DataParser.PORT);
        new Timer(true).scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                vest.tick();
            }
        }, 0, TICK);
        Thread receiver = new Thread() {
            @Override
            public void run() {
                vest.receive();
            }
        };
        receiver.setDaemon(true);
        receiver.start();
        System.out.println(vest.name + " (" + vest.uid + ") on port " + vest.socket.getLocalPort() + ", app port "
                + vest.appPort + ". Buttons: start, stop, up, down");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            vest.press(line.trim());
        }
    }

    private void send(byte command, byte[] payload) {
        byte[] b = DataParser.packet(DataParser.REPORT, command, (byte) payload.length, uid, payload);
        try {
            socket.send(new DatagramPacket(b, b.length, app, appPort));
        } catch (IOException e) {
            System.err.println("Send: " + e);
        }
    }

    private synchronized void tick() {
        if (ticks++ % 20 == 0) {
            send(DataParser.HELLO, name.getBytes(DataParser.UTF8));
            byte[] firmware = "1.0-standin".getBytes(DataParser.UTF8);
            byte[] status = new byte[1 + firmware.length];
            status[0] = (byte) battery;
            System.arraycopy(firmware, 0, status, 1, firmware.length);
            send(DataParser.STATUS, status);
        }
        if (!running) {
            return;
        }
        timeLeftMs -= TICK;
        phaseMs += TICK;
        if (phaseMs >= (stimulating ? stage[1] : stage[5])) {
            stimulating = !stimulating;
            phaseMs = 0;
        }
        if (ticks % 600 == 0 && battery > 0) {
            battery--;
        }
        if (timeLeftMs <= 0) {
            timeLeftMs = 0;
            running = false;
            System.out.println("Session over");
        }
        int left = (timeLeftMs + 999) / 1000;
        send(DataParser.PROGRESS, new byte[]{(byte) (left >> 8), (byte) left, (byte) (stimulating ? 1 : 0),
                (byte) (phaseMs >> 8), (byte) phaseMs});
    }

    private void receive() {
        byte[] buffer = new byte[512];
        while (true) {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                System.err.println("Receive: " + e);
                return;
            }
            DataParser.Packet m = DataParser.parse(p.getData(), p.getLength());
            if (m != null && m.type == DataParser.COMMAND && uid.equals(m.uid)) {
                obey(m.command, m.payload);
            }
        }
    }

    private synchronized void obey(byte command, byte[] b) {
        switch (command) {
            case DataParser.STOP:
                running = false;
                System.out.println("Stop");
                break;
            case DataParser.RESTART:
                running = timeLeftMs > 0;
                System.out.println("Restart, " + timeLeftMs / 1000 + " s left");
                break;
            case DataParser.START:
                timeLeftMs = stage[9] * 1000;
                phaseMs = 0;
                stimulating = true;
                running = timeLeftMs > 0;
                System.out.println("Start, " + stage[9] + " s");
                break;
            case DataParser.MAINS:
                setPotency(b[0] & 0xFF);
                relaxPotency = b[1] & 0xFF;
                System.out.println("Potency " + potency + ", relax potency " + relaxPotency);
                break;
            case DataParser.STAGE:
                stage = new int[]{b[0] & 0xFF, DataParser.u16(b, 1), (b[3] & 0xFF) * 100, b[4] & 0xFF, b[5] & 0xFF,
                        DataParser.u16(b, 6), b[8] & 0xFF, (b[9] & 0xFF) * 100, b[10] & 0xFF, DataParser.u16(b, 11)};
                System.out.println("Stage: " + stage[0] + " Hz, stimulation " + stage[1] + " ms, pause " + stage[5]
                        + " ms, ramps up " + stage[7] + " / down " + stage[2] + " ms, relax " + stage[4] + " Hz pulse "
                        + stage[6] + " potency " + stage[3] + ", impulse type " + stage[8] + ", session " + stage[9] + " s");
                break;
            case DataParser.LEVELS:
                levels = unsigned(b);
                System.out.println("Levels " + Arrays.toString(levels));
                break;
            case DataParser.CHRONAXY:
                chronaxy = unsigned(b);
                for (int i = 0; i < chronaxy.length; i++) {
                    chronaxy[i] *= 10;
                }
                System.out.println("Chronaxies (us) " + Arrays.toString(chronaxy));
                break;
            case DataParser.IMPULSE_TYPE:
                impulseTypes = unsigned(b);
                System.out.println("Impulse types " + Arrays.toString(impulseTypes));
                break;
            case DataParser.POTENCY_MAX:
                maxPotency = b[0] & 0xFF;
                setPotency(potency);
                System.out.println("Maximum potency " + maxPotency);
                break;
            default:
                System.out.println("Unknown command " + command);
        }
    }

    /** The maximum potency caps it once the app has sent one (0: none sent). */
    private void setPotency(int value) {
        potency = Math.max(0, Math.min(value, maxPotency > 0 ? maxPotency : 100));
    }

    private synchronized void press(String button) {
        switch (button) {
            case "start":
                send(DataParser.START_BUTTON, new byte[0]);
                break;
            case "stop":
                running = false;
                send(DataParser.STOP_BUTTON, new byte[0]);
                break;
            case "up":
            case "down":
                setPotency(potency + (button.equals("up") ? 1 : -1));
                send(DataParser.POTENCY, new byte[]{(byte) potency});
                System.out.println("Potency " + potency);
                break;
            default:
                System.out.println("Buttons: start, stop, up, down");
        }
    }

    private static int[] unsigned(byte[] b) {
        int[] v = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            v[i] = b[i] & 0xFF;
        }
        return v;
    }
}
