/*
 * A title and message pair with no accessors, so its fields are reached only by reflection, as
 * Gson does.
 */
package com.IxmeRex.sdk_android.models;

/**
 * A notification kept by DatabaseHelper, stored as JSON through Gson.
 */
public class Notify {
    private String title;
    private String message;

    public Notify(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
