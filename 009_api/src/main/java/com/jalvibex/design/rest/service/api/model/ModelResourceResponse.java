/*
 * Metadata for one stored resource: its id, name and content type, plus who created it and who
 * last updated it, and when. It has no field for the content bytes.
 */
package com.jalvibex.design.rest.service.api.model;

import java.time.Instant;

/**
 * A file stored with a model: a package document, template or knowledge resource.
 */
public class ModelResourceResponse {

    protected String id;
    protected String name;
    /**
     * A plain string that is passed through without being parsed or checked.
     */
    protected String contentType;
    /**
     * Creation and update each get a time, held as an Instant, and a user id string. Each of the
     * four is set separately.
     */
    protected Instant creationTime;
    protected String creatorId;
    protected Instant updateTime;
    protected String updaterId;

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

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Instant getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Instant creationTime) {
        this.creationTime = creationTime;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public Instant getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Instant updateTime) {
        this.updateTime = updateTime;
    }

    public String getUpdaterId() {
        return updaterId;
    }

    public void setUpdaterId(String updaterId) {
        this.updaterId = updaterId;
    }
}
