/*
 * Holds one mutable string id, read and replaced through its getter and setter.
 */
package com.jalvibex.palette.model.property;

public class TrackingAnyItem {

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
