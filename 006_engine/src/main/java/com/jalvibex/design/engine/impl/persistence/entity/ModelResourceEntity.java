/*
 * Adds setters for name, type, creation and update times and users, owning model id, content bytes
 * and resource type to ModelResource, plus a flag telling whether the bytes are initialized.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.ModelResource;

import java.util.Date;

import org.flowable.common.engine.impl.persistence.entity.Entity;

public interface ModelResourceEntity extends ModelResource, Entity {

    @Override
    void setName(String name);

    void setType(String type);

    void setCreationTime(Date creationTime);

    void setCreatorId(String creatorId);

    void setUpdateTime(Date updateTime);

    void setUpdaterId(String creatorId);

    void setModelId(String modelId);

    void setResourceBytes(byte[] resourceBytes);

    void setResourceType(String resourceType);

    boolean isResourceBytesInitialized();

}
