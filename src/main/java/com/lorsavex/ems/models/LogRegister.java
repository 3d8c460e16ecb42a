package com.lorsavex.ems.models;

/**
 * One command sent to a vest: when, to which vest (UID), the command and its data, as hex.
 */
public class LogRegister {
    private String date;
    private String uuid;
    private String command;
    private String data;

    /**
     * Values are kept as given. The caller formats the date and the hex.
     */
    public LogRegister(String date, String uuid, String command, String data) {
        this.date = date;
        this.uuid = uuid;
        this.command = command;
        this.data = data;
    }

    public String getDate() { return date; }
    public String getUuid() { return uuid; }
    public String getCommand() { return command; }
    public String getData() { return data; }
}
