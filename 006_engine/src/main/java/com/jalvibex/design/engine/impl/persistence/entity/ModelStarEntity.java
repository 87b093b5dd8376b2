/*
 * Flowable entity that pairs one user id with one model id, with a getter and setter for each.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import org.flowable.common.engine.impl.persistence.entity.Entity;

public interface ModelStarEntity extends Entity {

    String getUserId();
    void setUserId(String userId);

    String getModelId();
    void setModelId(String modelId);

}
