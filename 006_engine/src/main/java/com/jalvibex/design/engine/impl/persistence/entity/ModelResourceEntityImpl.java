/*
 * Holds one file attached to a model: its name and type, who created and last updated it and when,
 * the owning model id, the raw content and a content type. setResourceBytes also raises
 * resourceBytesInitialized. That flag lets callers tell content that was never set on this
 * instance from content set to null or to an empty array. getPersistentState decides which fields
 * make a change count for the Flowable entity base.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * File attached to a model, such as a package document, template or knowledge file.
 */
public class ModelResourceEntityImpl extends AbstractEntityNoRevision implements ModelResourceEntity {

    protected String name;
    protected String type;
    protected Date creationTime;
    protected String creatorId;
    protected Date updateTime;
    protected String updaterId;
    protected String modelId;
    protected byte[] resourceBytes;
    protected String resourceType;
    /**
     * Only setResourceBytes sets this to true, and nothing here resets it. It is not part of the
     * persisted state.
     */
    protected boolean resourceBytesInitialized;

    /**
     * creationTime and creatorId are left out, so changing only those does not count as a change.
     * resourceBytes goes into the map as the array itself, and a map compares arrays by identity.
     * So a new array with the same content counts as changed, while edits made inside the same
     * array do not.
     */
    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("name", name);
        persistentState.put("type", type);
        persistentState.put("updateTime", updateTime);
        persistentState.put("updaterId", updaterId);
        persistentState.put("modelId", modelId);
        persistentState.put("resourceBytes", resourceBytes);
        persistentState.put("resourceType", resourceType);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        return "";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public Date getCreationTime() {
        return creationTime;
    }

    @Override
    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    @Override
    public String getCreatorId() {
        return creatorId;
    }

    @Override
    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    @Override
    public Date getUpdateTime() {
        return updateTime;
    }

    @Override
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String getUpdaterId() {
        return updaterId;
    }

    @Override
    public void setUpdaterId(String updaterId) {
        this.updaterId = updaterId;
    }

    @Override
    public String getModelId() {
        return modelId;
    }

    @Override
    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    @Override
    public byte[] getResourceBytes() {
        return resourceBytes;
    }

    @Override
    public void setResourceBytes(byte[] resourceBytes) {
        // The flag is set even when resourceBytes is null.
        this.resourceBytes = resourceBytes;
        this.resourceBytesInitialized = true;
    }

    @Override
    public boolean isResourceBytesInitialized() {
        return resourceBytesInitialized;
    }

    @Override
    public String getResourceType() {
        return resourceType;
    }

    @Override
    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }
}
