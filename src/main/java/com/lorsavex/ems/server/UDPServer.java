package com.lorsavex.ems.server;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.LogRegister;
import com.lorsavex.ems.utils.PreferencesManagerLocal;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The vest link (layout in DataParser). Listens on its own UDP port, learns each vest from the
 * packets it sends, posts their reports as sticky events, and sends commands only to the address
 * and port a vest was heard from. A new vest is told to the screens by the "NewMessage" broadcast.
 */
public class UDPServer implements Runnable {

    /**
     * The system property "ems.udp.port" overrides the default DataParser.PORT.
     */
    public static final int PORT = Integer.getInteger("ems.udp.port", DataParser.PORT);
    private static final String TAG = "UDPServer";

    private final Context context;
    private final ServerAppModel data;
    private DatagramSocket socket;

    /** Binds the port and starts listening; if the port can't be had, sending throws. */
    public UDPServer(Context context, ServerAppModel data) {
        this.context = context;
        this.data = data;
        try {
            socket = new DatagramSocket(PORT);
            Thread thread = new Thread(this, TAG);
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            // The socket stays null and no thread starts, so getPort and sendMessage then throw.
            Log.e(TAG, "Port " + PORT, e);
        }
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void run() {
        // One buffer serves every datagram; parse copies what it keeps. A longer datagram is cut
        // at 512 bytes and fails parse if its header claims more.
        byte[] buffer = new byte[512];
        // The loop ends only once the socket is closed. Any other error is logged and receiving
        // goes on.
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(p);
                received(p);
            } catch (Exception e) {
                Log.e(TAG, "Receive", e);
            }
        }
    }

    private void received(DatagramPacket p) {
        DataParser.Packet m = DataParser.parse(p.getData(), p.getLength());
        // Command-type packets are dropped, so only vest reports are learned from.
        if (m == null || m.type != DataParser.REPORT) {
            return;
        }
        Vest vest = data.getVest(m.uid);
        boolean joined = vest == null;
        if (joined) {
            vest = new Vest(m.uid);
        }
        // Address and port are replaced on every report, so commands follow wherever the vest last
        // sent from. The name changes only on a hello.
        vest.learn(p.getAddress(), p.getPort(), m.command == DataParser.HELLO ? new String(m.payload, DataParser.UTF8) : null);
        if (joined) {
            // The vest has already learned, so the message carries its hello name, or its UID when
            // the first packet was not a hello.
            context.sendBroadcast(new Intent("NewMessage").setPackage(context.getPackageName())
                    .putExtra("MESSAGE_STRING", context.getString(R.string.vest_joined, vest.getname())));
            data.getVests().add(vest);
        }
        // The index is the vest's place in join order. Vest does not override equals, so this is
        // an identity lookup.
        Object event = DataParser.toEvent(m, data.getVests().indexOf(vest));
        if (event != null) {
            // Sticky, so a subscriber registering later still gets the latest event of each class.
            // A newer report of the same class replaces it.
            EventBus.getDefault().postSticky(event);
        }
    }

    /**
     * Sends one command packet to the vest with this UID at this address, and logs it. Throws if
     * no such vest was heard from, or the send fails.
     */
    public void sendMessage(String ip, String uid, byte[] type, byte[] command, byte[] length, byte[] payload) {
        Vest vest = data.getVest(uid);
        // The IP must match the address the vest was last heard from.
        if (vest == null || !vest.getIP().equals(ip)) {
            throw new IllegalArgumentException("Unknown vest " + uid + " at " + ip);
        }
        // Only the first element of each array is used.
        byte[] b = DataParser.packet(type[0], command[0], length[0], uid, payload);
        try {
            socket.send(new DatagramPacket(b, b.length, vest.getAddress(), vest.getPort()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Logged only after a successful send. Example entry: "2024-01-01 10:00:00", uid, "0104",
        // then the payload in hex.
        PreferencesManagerLocal.getInstance(context).saveLog(new LogRegister(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()), uid,
                hex(new byte[]{type[0], command[0]}), hex(payload)));
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            // A negative byte prints unsigned, so (byte) 0xA0 gives "A0".
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }
}
