/*
 * Mutable request bean carrying the key and description for a new package revision; both are plain
 * strings, stored unchecked and null until set.
 */
package com.jalvibex.design.rest.service.api.model.history;

public class PackageRevisionCreateRequest {

    protected String key;
    protected String description;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
