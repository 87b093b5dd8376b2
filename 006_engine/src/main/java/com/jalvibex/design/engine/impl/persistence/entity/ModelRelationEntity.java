/*
 * Adds setters for the package, parent and model ids, the model key and type, the relation type
 * and the workspace to the read-only ModelRelation, and makes it a Flowable Entity.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.ModelRelation;

import org.flowable.common.engine.impl.persistence.entity.Entity;

public interface ModelRelationEntity extends ModelRelation, Entity {

    void setPackageModelId(String id);

    void setParentModelId(String parentModelId);

    void setModelId(String modelId);

    void setModelKey(String modelKey);

    void setModelType(ModelType modelType);

    void setType(String type);

    void setWorkspaceId(String workspaceId);
}
