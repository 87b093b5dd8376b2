/*
 * Stores only a user id and a model id, and returns its own class as persisted state. That value
 * is the same on every call, so the Flowable entity base never sees a change, and setter calls
 * made after insert are not written back.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Marks a model as starred by a user.
 */
public class ModelStarEntityImpl extends AbstractEntityNoRevision implements ModelStarEntity {

    protected String userId;
    protected String modelId;

    @Override
    public Object getPersistentState() {
        return ModelStarEntityImpl.class;
    }

    @Override
    public String getIdPrefix() {
        return "";
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getModelId() {
        return modelId;
    }

    @Override
    public void setModelId(String modelId) {
        this.modelId = modelId;
    }
}
