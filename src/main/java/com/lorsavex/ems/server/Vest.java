package com.lorsavex.ems.server;

import java.net.InetAddress;

/**
 * A vest as the server learned it from its own packets: UID, name, and the address and port it
 * sends from, where its commands go.
 */
public class Vest {
    public final String UID;
    private String name;
    private InetAddress address;
    private int port;

    Vest(String uid) {
        UID = uid;
        // The UID stands in as the name until a hello arrives.
        name = uid;
    }

    /** The name from the vest's hello (null keeps the one it has). */
    void learn(InetAddress address, int port, String name) {
        // The latest sender always wins, with no check that it matches the previous address.
        this.address = address;
        this.port = port;
        if (name != null) {
            this.name = name;
        }
    }

    /**
     * learn runs before a vest is added to the model, so any listed vest has an address.
     */
    public String getIP() { return address.getHostAddress(); }
    public String getname() { return name; }
    InetAddress getAddress() { return address; }
    int getPort() { return port; }
}
