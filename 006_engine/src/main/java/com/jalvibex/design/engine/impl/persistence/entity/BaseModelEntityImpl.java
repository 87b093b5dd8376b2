/*
 * Keeps the common model columns as plain fields behind the BaseModelEntity getters and setters,
 * and derives the id prefix from the model type. The class stays abstract and does not define
 * getPersistentState itself, so each concrete model class decides which fields count toward change
 * detection. workspaceKey and tenantId are exposed through getters, but only tenantId gets a
 * setter here.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.ModelType;

import java.util.Date;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Fields shared by a model and its history copies. Workspace key and tenant are not stored with
 * the model; they are read from its workspace.
 */
public abstract class BaseModelEntityImpl extends AbstractEntityNoRevision implements BaseModelEntity {

    protected String name;
    protected String key;
    protected String description;
    /**
     * The Date setters keep the caller's object as it is, so later changes to that Date object
     * show through this entity.
     */
    protected Date created;
    protected Date lastUpdated;
    protected String createdBy;
    protected String lastUpdatedBy;
    /**
     * This is a primitive int, so a new entity reads 0 until setVersion is called, and it cannot
     * be null the way the String fields can.
     */
    protected int version;
    protected String paletteDefinitionCategory;
    protected String paletteDefinitionKey;
    protected String comment;
    protected ModelType modelType;
    protected String modelSubType;
    protected String modelSvg;
    protected String workspaceId;
    /**
     * There is no setter for this field here, so only a subclass or code in the same package can
     * fill it; otherwise getWorkspaceKey returns null.
     */
    protected String workspaceKey;
    protected String tenantId;

    /**
     * Builds the prefix the engine puts in front of a generated id: the model type's idPrefix()
     * followed by a hyphen. A null modelType falls back to ModelType.bpmn, so an entity with no
     * type yet gets the same prefix as a bpmn model. Set the type before insert if the prefix
     * matters.
     */
    @Override
    public String getIdPrefix() {
        return (modelType != null ? modelType : ModelType.bpmn).idPrefix() + "-";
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
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public void setCreated(Date created) {
        this.created = created;
    }

    @Override
    public Date getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @Override
    public String getCreatedBy() {
        return createdBy;
    }

    @Override
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    @Override
    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    @Override
    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String getPaletteDefinitionCategory() {
        return paletteDefinitionCategory;
    }

    @Override
    public void setPaletteDefinitionCategory(String paletteDefinitionCategory) {
        this.paletteDefinitionCategory = paletteDefinitionCategory;
    }

    @Override
    public String getPaletteDefinitionKey() {
        return paletteDefinitionKey;
    }

    @Override
    public void setPaletteDefinitionKey(String paletteDefinitionKey) {
        this.paletteDefinitionKey = paletteDefinitionKey;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public ModelType getModelType() {
        return modelType;
    }

    @Override
    public void setModelType(ModelType modelType) {
        this.modelType = modelType;
    }

    @Override
    public String getModelSubType() {
        return modelSubType;
    }

    @Override
    public void setModelSubType(String modelSubType) {
        this.modelSubType = modelSubType;
    }

    @Override
    public String getModelSvg() {
        return modelSvg;
    }

    @Override
    public void setModelSvg(String modelSvg) {
        this.modelSvg = modelSvg;
    }

    @Override
    public String getWorkspaceId() {
        return workspaceId;
    }

    @Override
    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    @Override
    public String getWorkspaceKey() {
        return workspaceKey;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    /**
     * This setter does not override anything, so it can be reached only through the implementation
     * class and not through BaseModelEntity.
     */
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
