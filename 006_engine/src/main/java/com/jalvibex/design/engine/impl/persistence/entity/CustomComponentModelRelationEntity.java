package com.jalvibex.design.engine.impl.persistence.entity;

import org.flowable.common.engine.impl.persistence.entity.Entity;

/**
 * Records that a model uses a custom component of a project.
 */
public interface CustomComponentModelRelationEntity extends Entity {

    String getModelId();

    void setModelId(String modelId);

    String getWorkspaceId();

    void setWorkspaceId(String workspaceId);

    String getProjectKey();

    void setProjectKey(String projectKey);

    String getCustomComponentKey();

    void setCustomComponentKey(String customComponentKey);
}
