/*
 * Mutable response bean describing an access token by id, name, description and its creation and
 * expiration instants. It carries no token value, and every field is null until set.
 */
package com.jalvibex.design.rest.service.api.user;

import java.time.Instant;

public class AccessTokenResponse {

    protected String id;
    protected String name;
    protected String description;
    protected Instant creationTime;
    /**
     * Null when never set; as a UTC Instant it compares against Instant.now() without any zone.
     */
    protected Instant expirationTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Instant getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Instant creationTime) {
        this.creationTime = creationTime;
    }

    public Instant getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(Instant expirationTime) {
        this.expirationTime = expirationTime;
    }
}
