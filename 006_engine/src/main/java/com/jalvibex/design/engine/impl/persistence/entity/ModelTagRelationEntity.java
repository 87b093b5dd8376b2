/*
 * Writable link between a model and a tag, with setters for the tag id, tag name and model id, and
 * persisted as a Flowable Entity.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.ModelTagRelation;

import org.flowable.common.engine.impl.persistence.entity.Entity;

public interface ModelTagRelationEntity extends ModelTagRelation, Entity {
    void setModelTagId(String modelTagId);

    void setModelTagName(String modelTagName);

    void setModelId(String modelId);
}
