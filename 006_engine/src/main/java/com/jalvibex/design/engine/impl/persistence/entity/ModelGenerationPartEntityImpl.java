/*
 * Holds the state of one generation part as plain fields with getters and setters. Its
 * persistent-state map decides which of those fields count as changes after the entity is loaded.
 * The parent generation id and the creation time are set like any other field, but neither appears
 * in that map.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntity;

public class ModelGenerationPartEntityImpl extends AbstractEntity implements ModelGenerationPartEntity {

    /**
     * The id of the owning generation. ModelGenerationEntityManagerImpl deletes parts by this link
     * when their generation is deleted.
     */
    protected String modelGenerationId;
    protected String key;
    protected String name;
    protected String userPrompt;
    protected String systemPrompt;
    protected String status;
    protected String type;
    protected String referenceScopeKey;
    protected String referenceScopeType;
    protected String response;
    protected String modelContent;
    protected String partReference;
    /**
     * Boxed so that it can be null. A null count is put into the persistent-state map as null.
     */
    protected Integer partCount;
    protected Date created;
    protected Date lastUpdated;

    /**
     * Builds a new map on each call from the fields that may change over the entity's life.
     * Because modelGenerationId and created are left out, changing only those two gives an equal
     * map, so they do not mark the entity as changed. Changing status from, say, "running" to
     * "done" gives a map that differs in one entry.
     */
    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("key", key);
        persistentState.put("name", name);
        persistentState.put("userPrompt", userPrompt);
        persistentState.put("systemPrompt", systemPrompt);
        persistentState.put("status", status);
        persistentState.put("type", type);
        persistentState.put("referenceScopeKey", referenceScopeKey);
        persistentState.put("referenceScopeType", referenceScopeType);
        persistentState.put("response", response);
        persistentState.put("modelContent", modelContent);
        persistentState.put("partReference", partReference);
        persistentState.put("partCount", partCount);
        persistentState.put("lastUpdated", lastUpdated);
        return persistentState;
    }

    /**
     * Returns an empty prefix, so this type adds nothing in front of the id it is given.
     */
    @Override
    public String getIdPrefix() {
        return "";
    }

    @Override
    public String getModelGenerationId() {
        return modelGenerationId;
    }

    @Override
    public void setModelGenerationId(String modelGenerationId) {
        this.modelGenerationId = modelGenerationId;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getUserPrompt() {
        return userPrompt;
    }

    @Override
    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    public String getSystemPrompt() {
        return systemPrompt;
    }

    @Override
    public void setSystemPrompt(String systemPrompt) {
        this.systemPrompt = systemPrompt;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    public String getReferenceScopeKey() {
        return referenceScopeKey;
    }

    @Override
    public void setReferenceScopeKey(String referenceScopeKey) {
        this.referenceScopeKey = referenceScopeKey;
    }

    public String getReferenceScopeType() {
        return referenceScopeType;
    }

    @Override
    public void setReferenceScopeType(String referenceScopeType) {
        this.referenceScopeType = referenceScopeType;
    }

    @Override
    public String getResponse() {
        return response;
    }

    @Override
    public void setResponse(String response) {
        this.response = response;
    }

    public String getModelContent() {
        return modelContent;
    }

    @Override
    public void setModelContent(String modelContent) {
        this.modelContent = modelContent;
    }

    public String getPartReference() {
        return partReference;
    }

    @Override
    public void setPartReference(String partReference) {
        this.partReference = partReference;
    }

    /**
     * Returns the boxed value, so a caller that unboxes it must handle null.
     */
    public Integer getPartCount() {
        return partCount;
    }

    @Override
    public void setPartCount(Integer partCount) {
        this.partCount = partCount;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
