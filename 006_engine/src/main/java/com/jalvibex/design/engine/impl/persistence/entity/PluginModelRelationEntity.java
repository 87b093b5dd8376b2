/*
 * Describes a stored relation between a model and a plugin key. It holds a reference key and
 * reference type, a relation type, and the workspace the relation belongs to.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import org.flowable.common.engine.impl.persistence.entity.Entity;

public interface PluginModelRelationEntity extends Entity {

    String getModelId();

    void setModelId(String modelId);

    String getPluginKey();

    void setPluginKey(String pluginKey);

    String getReferenceKey();

    void setReferenceKey(String referenceKey);

    String getReferenceType();

    void setReferenceType(String referenceType);

    String getType();

    void setType(String type);

    String getWorkspaceId();

    void setWorkspaceId(String workspaceId);

}
