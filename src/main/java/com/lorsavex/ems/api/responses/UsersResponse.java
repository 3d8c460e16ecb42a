package com.lorsavex.ems.api.responses;

import com.google.gson.annotations.SerializedName;
import com.lorsavex.ems.models.User;

import java.util.ArrayList;

/**
 * One page of students from GET /ems/2/user: the users, the page number and the total count.
 */
public class UsersResponse {
    @SerializedName("users")
    private ArrayList<User> users;
    @SerializedName("page")
    private int page;
    /**
     * Gson leaves a missing key at its default: users null, page and totalItems 0.
     */
    @SerializedName("total_items")
    private int totalItems;

    public ArrayList<User> getUsers() { return users; }
    public int getPage() { return page; }
    public int getTotalItems() { return totalItems; }
}
