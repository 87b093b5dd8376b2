/*
 * Mutable response bean describing a stored package revision: its id, key, description, the
 * creating user and the creation instant. Setters store values without checks, and each field is
 * null until set.
 */
package com.jalvibex.design.rest.service.api.model.history;

import java.time.Instant;

public class PackageRevisionResponse {

    protected String id;
    protected String key;
    protected String description;
    protected String createdBy;
    /**
     * An Instant is a UTC point on the timeline with no zone, so any local display must apply a
     * zone itself.
     */
    protected Instant created;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Instant getCreated() {
        return created;
    }

    public void setCreated(Instant created) {
        this.created = created;
    }
}
