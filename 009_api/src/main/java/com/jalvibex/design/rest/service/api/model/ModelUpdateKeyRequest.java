/*
 * Request body that carries only the new key for a model; the key is null when it is never set.
 */
package com.jalvibex.design.rest.service.api.model;

public class ModelUpdateKeyRequest {

    protected String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
