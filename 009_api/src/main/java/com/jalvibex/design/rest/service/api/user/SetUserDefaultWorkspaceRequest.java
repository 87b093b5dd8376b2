/*
 * Request bean carrying one key for the user's default workspace.
 */
package com.jalvibex.design.rest.service.api.user;

public class SetUserDefaultWorkspaceRequest {

    protected String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
