package com.lorsavex.ems.api.events;

import com.lorsavex.ems.models.User;

import java.util.ArrayList;

/**
 * A page of students: the users, the page the server answered and its total count.
 */
public class StudentsEvent {
    private ArrayList<User> users;
    /**
     * page is as the server answered it. totalItems counts students over all pages, not only this
     * one.
     */
    private int page;
    private int totalItems;

    public StudentsEvent(ArrayList<User> users, int page, int totalItems) {
        this.users = users;
        this.page = page;
        this.totalItems = totalItems;
    }

    public ArrayList<User> getUsers() { return users; }
    public int getPage() { return page; }
    public int getTotalItems() { return totalItems; }
}
