package com.torsabex.diyonabudget.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app notification ("noot"), e.g. "bob commented on a post you are watching". Parsed from
 * the getNoots response and from the list SeenNootList saves on the device (same keys).
 */
public class Noot {

    private int id;
    private int postID;
    private int userID;
    private String postTitle;
    private String message;
    private String dateSubmitted;

    public boolean seen = false;
    public int counter = 1;

    public Noot(JSONObject j) throws JSONException {
        id = j.getInt("id");
        postID = j.getInt("postID");
        userID = j.getInt("userID");
        postTitle = j.getString("postTitle");
        message = j.getString("message");
        dateSubmitted = j.getString("dateSubmitted");
        // only the saved list carries the counter
        counter = j.optInt("counter", 1);
    }

    public Noot(int id, int postID, int userID, String postTitle, String message) {
        this.id = id;
        this.postID = postID;
        this.userID = userID;
        this.postTitle = postTitle;
        this.message = message;
    }

    public int getId() {
        return id;
    }

    public int getPostID() {
        return postID;
    }

    public int getUserID() {
        return userID;
    }

    public String getPostTitle() {
        return postTitle;
    }

    public String getMessage() {
        return message;
    }

    public String getDateSubmitted() {
        return dateSubmitted;
    }

    public void addToCounter() {
        counter++;
    }
}
