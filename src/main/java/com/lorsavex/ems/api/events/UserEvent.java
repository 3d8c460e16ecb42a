package com.lorsavex.ems.api.events;

import com.lorsavex.ems.models.User;

/**
 * A user from the API; flag 1 when it comes from login, 0 from /me and the configuration.
 */
public class UserEvent {
    private User user;
    /**
     * Lets subscribers tell a login answer from a profile or configuration refresh.
     */
    private int flag;

    public UserEvent(User user, int flag) {
        this.user = user;
        this.flag = flag;
    }

    public User getUser() { return user; }
    public int getFlag() { return flag; }
}
