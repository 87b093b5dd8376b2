/*
 * Plain holder for one tag-to-model link, with three fields and their getters and setters. It
 * extends Flowable's AbstractEntityNoRevision, which supplies the id and the inserted, updated and
 * deleted flags but no revision counter.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

public class ModelTagRelationEntityImpl extends AbstractEntityNoRevision implements ModelTagRelationEntity {

    protected String modelTagId;
    protected String modelTagName;
    protected String modelId;

    /**
     * Supplies no id prefix.
     */
    @Override
    public String getIdPrefix() {
        return null;
    }

    /**
     * Returns null as the persistent-state snapshot; Flowable compares these snapshots to decide
     * whether a cached entity must be written back.
     */
    @Override
    public Object getPersistentState() {
        return null;
    }

    @Override
    public String getModelTagId() {
        return modelTagId;
    }

    @Override
    public void setModelTagId(String modelTagId) {
        this.modelTagId = modelTagId;
    }

    @Override
    public String getModelTagName() {
        return modelTagName;
    }

    @Override
    public void setModelTagName(String modelTagName) {
        this.modelTagName = modelTagName;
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
