/*
 * Adds setters for the common model fields to BaseModel and makes the type a Flowable Entity, so
 * persistence code can fill or change a model row and the engine's id and persistent-state
 * handling apply to it.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;

import java.util.Date;

import org.flowable.common.engine.impl.persistence.entity.Entity;

/**
 * Writable fields shared by a model and its history copies.
 */
public interface BaseModelEntity extends Entity, BaseModel {

    void setName(String name);

    void setKey(String key);

    void setDescription(String description);

    void setCreated(Date created);

    void setLastUpdated(Date lastUpdated);

    void setCreatedBy(String createdBy);

    void setLastUpdatedBy(String lastUpdatedBy);

    /**
     * Version is a plain int here, unlike the String version of custom components.
     */
    void setVersion(int version);

    void setPaletteDefinitionCategory(String paletteDefinitionCategory);

    void setPaletteDefinitionKey(String paletteDefinitionKey);

    void setComment(String comment);

    void setModelType(ModelType modelType);

    void setModelSubType(String modelSubType);

    void setModelSvg(String modelSvg);

    void setWorkspaceId(String workspaceId);
}
