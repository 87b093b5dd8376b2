/*
 * Request body for changing a workspace. Its setters raise flags that record which fields the body
 * actually held.
 */
package com.jalvibex.design.rest.service.api.management;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Name and description are only changed when they were sent, even when sent as null.
 */
public class WorkspaceUpdateRequest {

    /**
     * The key has no such flag, so a missing key and a key sent as null both read as null.
     */
    protected String key;
    protected String name;
    protected String description;

    /**
     * Set to true inside setName and setDescription. The body {"name": null} leaves name null with
     * nameSet true, while {} leaves nameSet false.
     */
    protected boolean nameSet;
    protected boolean descriptionSet;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        this.nameSet = true;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        this.descriptionSet = true;
    }

    @JsonIgnore
    public boolean isNameSet() {
        return nameSet;
    }

    @JsonIgnore
    public boolean isDescriptionSet() {
        return descriptionSet;
    }
}
