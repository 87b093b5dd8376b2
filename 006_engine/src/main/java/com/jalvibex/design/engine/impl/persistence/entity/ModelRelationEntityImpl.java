/*
 * Holds one parent-child link between two models: the package model id, the child model's id, key
 * and type, a relation type string and the workspace id. Every field has a plain getter and
 * setter, and getPersistentState puts all seven into the snapshot the Flowable entity base
 * compares, so a change to any one of them counts as a change to the row. The class extends the
 * no-revision base, so no revision counter is kept alongside.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.ModelType;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Parent-child relation between two models within a package. The package id "none" marks
 * relations whose tree belongs to no package yet.
 */
public class ModelRelationEntityImpl extends AbstractEntityNoRevision implements ModelRelationEntity {

    protected String packageModelId;
    protected String parentModelId;
    protected String modelId;
    protected String modelKey;
    /**
     * Kept as the ModelType enum itself, so the persisted-state snapshot compares enum constants
     * rather than their names.
     */
    protected ModelType modelType;
    protected String type;
    /**
     * The workspace id is set on its own, apart from the package model id, so nothing here checks
     * that the two belong together.
     */
    protected String workspaceId;

    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("packageModelId", packageModelId);
        persistentState.put("parentModelId", parentModelId);
        persistentState.put("modelId", modelId);
        persistentState.put("modelKey", modelKey);
        persistentState.put("modelType", modelType);
        persistentState.put("type", type);
        persistentState.put("workspaceId", workspaceId);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        return "";
    }

    @Override
    public String getPackageModelId() {
        return packageModelId;
    }

    @Override
    public void setPackageModelId(String packageModelId) {
        this.packageModelId = packageModelId;
    }

    @Override
    public String getParentModelId() {
        return parentModelId;
    }

    @Override
    public void setParentModelId(String parentModelId) {
        this.parentModelId = parentModelId;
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
    public String getModelKey() {
        return modelKey;
    }

    @Override
    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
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
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getWorkspaceId() {
        return workspaceId;
    }

    @Override
    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }
}
