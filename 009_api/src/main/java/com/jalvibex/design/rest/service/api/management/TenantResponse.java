/*
 * Response body for a tenant, as a plain bean with one getter and one setter for each of its four
 * fields.
 */
package com.jalvibex.design.rest.service.api.management;

import java.time.Instant;

public class TenantResponse {

    protected String id;
    protected String name;
    protected String description;
    /**
     * An Instant, so the value is a point on the UTC timeline with no zone.
     */
    protected Instant createdAt;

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

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }
}
