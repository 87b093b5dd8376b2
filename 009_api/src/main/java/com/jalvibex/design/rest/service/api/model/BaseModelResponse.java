/*
 * Plain bean of model identity, workspace, descriptive, palette and audit values. Every setter
 * stores its value as given and no field is computed. The fields are protected, so subclasses can
 * read and write them directly.
 */
package com.jalvibex.design.rest.service.api.model;

import com.jalvibex.design.engine.api.ModelType;

import java.time.Instant;

/**
 * The model fields shared by the model, history and revision responses.
 */
public class BaseModelResponse {

    protected String id;
    protected String key;
    /**
     * The main kind is a ModelType enum, while modelSubType is a free String with no fixed set of
     * values.
     */
    protected ModelType modelType;
    protected String modelSubType;
    /**
     * The workspace appears twice, once by id and once by key. Each is set on its own, so nothing
     * here keeps the two in step.
     */
    protected String workspaceId;
    protected String workspaceKey;
    protected String name;
    protected String description;
    /**
     * An int, so it reads 0 when never set and can never be null.
     */
    protected int version;
    /**
     * The palette category and the palette key are set separately, and either one can be null on
     * its own.
     */
    protected String paletteDefinitionCategory;
    protected String paletteDefinitionKey;
    /**
     * Users are kept as id strings and times as Instants. The created pair and the lastUpdated
     * pair are separate fields that no setter ties together.
     */
    protected String createdBy;
    protected Instant created;
    protected String lastUpdatedBy;
    protected Instant lastUpdated;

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

    public ModelType getModelType() {
        return modelType;
    }

    public void setModelType(ModelType modelType) {
        this.modelType = modelType;
    }

    public String getModelSubType() {
        return modelSubType;
    }

    public void setModelSubType(String modelSubType) {
        this.modelSubType = modelSubType;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public String getWorkspaceKey() {
        return workspaceKey;
    }

    public void setWorkspaceKey(String workspaceKey) {
        this.workspaceKey = workspaceKey;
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

    public String getPaletteDefinitionCategory() {
        return paletteDefinitionCategory;
    }

    public void setPaletteDefinitionCategory(String paletteDefinitionCategory) {
        this.paletteDefinitionCategory = paletteDefinitionCategory;
    }

    public String getPaletteDefinitionKey() {
        return paletteDefinitionKey;
    }

    public void setPaletteDefinitionKey(String paletteDefinitionKey) {
        this.paletteDefinitionKey = paletteDefinitionKey;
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
}
