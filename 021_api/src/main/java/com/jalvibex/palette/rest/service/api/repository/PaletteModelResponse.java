/*
 * Holds a palette model for a response, filled field by field through setters on a
 * default-constructed instance. Under the class-level NON_NULL setting, Jackson leaves out every
 * field that is still null when writing JSON, such as an unset lock or timestamp. version is a
 * primitive int, so it is always written, as 0 when never set.
 */
package com.jalvibex.palette.rest.service.api.repository;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;

/**
 * A palette model. starred stays null (and is left out) when star information was not asked for.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PaletteModelResponse {

    protected String id;
    protected String key;
    protected String name;
    protected String description;
    protected int version;
    protected String scopeType;
    protected String createdBy;
    /**
     * created and lastUpdated are Instants, so their JSON form depends on how the writing
     * ObjectMapper handles Java time types.
     */
    protected Instant created;
    protected String lastUpdatedBy;
    protected Instant lastUpdated;
    /**
     * lockedBy and lockedAt are set independently; nothing here keeps them both null or both
     * present, so a reader should check each.
     */
    protected String lockedBy;
    protected Instant lockedAt;
    /**
     * Boxed rather than boolean so the NON_NULL rule can drop it; a primitive would always be
     * written, as false when unset.
     */
    protected Boolean starred;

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

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getScopeType() {
        return scopeType;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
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

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public Instant getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Instant lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(String lockedBy) {
        this.lockedBy = lockedBy;
    }

    public Instant getLockedAt() {
        return lockedAt;
    }

    public void setLockedAt(Instant lockedAt) {
        this.lockedAt = lockedAt;
    }

    public Boolean getStarred() {
        return starred;
    }

    public void setStarred(Boolean starred) {
        this.starred = starred;
    }
}
