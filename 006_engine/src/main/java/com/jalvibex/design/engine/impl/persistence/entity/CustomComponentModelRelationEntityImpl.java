/*
 * Stores one link between a model and a component as four strings: the model id, its workspace,
 * and the project key and component key it uses. It refers to the project by key, whereas
 * CustomComponentEntityImpl holds a projectId.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Custom component of a project used by a model.
 */
public class CustomComponentModelRelationEntityImpl extends AbstractEntityNoRevision implements CustomComponentModelRelationEntity {

    protected String modelId;
    protected String workspaceId;
    protected String projectKey;
    /**
     * The component key is meaningful only together with projectKey, because components are unique
     * by key only within one project.
     */
    protected String customComponentKey;

    /**
     * All four fields go into the change-detection snapshot, so changing any of them on a loaded
     * link makes the engine write an update.
     */
    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("modelId", modelId);
        persistentState.put("workspaceId", workspaceId);
        persistentState.put("projectKey", projectKey);
        persistentState.put("customComponentKey", customComponentKey);
        return persistentState;
    }

    /**
     * With an empty prefix, generated ids carry no marker.
     */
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
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public String getCustomComponentKey() {
        return customComponentKey;
    }

    @Override
    public void setCustomComponentKey(String customComponentKey) {
        this.customComponentKey = customComponentKey;
    }
}
