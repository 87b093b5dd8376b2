/*
 * Holds one record tying a model, within a workspace, to a plugin key and to a referenced item
 * given by reference key and reference type, together with a further type string. All six fields
 * have plain getters and setters and all go into the persisted-state map, so a change to any of
 * them counts as a change for the Flowable entity base. The class extends the no-revision base, so
 * it keeps no revision counter.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Records that a model uses something a plugin provides.
 */
public class PluginModelRelationEntityImpl extends AbstractEntityNoRevision implements PluginModelRelationEntity {

    /**
     * Only the plugin key is stored here, unlike the plugin link entity, which also carries a
     * plugin id.
     */
    protected String modelId;
    protected String workspaceId;
    protected String pluginKey;
    protected String referenceKey;
    protected String referenceType;
    protected String type;

    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("modelId", modelId);
        persistentState.put("workspaceId", workspaceId);
        persistentState.put("pluginKey", pluginKey);
        persistentState.put("referenceKey", referenceKey);
        persistentState.put("referenceType", referenceType);
        persistentState.put("type", type);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        return "";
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
    public String getWorkspaceId() {
        return workspaceId;
    }

    @Override
    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    @Override
    public void setPluginKey(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    @Override
    public String getReferenceKey() {
        return referenceKey;
    }

    @Override
    public void setReferenceKey(String referenceKey) {
        this.referenceKey = referenceKey;
    }

    @Override
    public String getReferenceType() {
        return referenceType;
    }

    @Override
    public void setReferenceType(String referenceType) {
        this.referenceType = referenceType;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }
}
