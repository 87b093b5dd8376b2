/*
 * Declares finding and deleting the record of one user and model pair, and deleting every record
 * of a user.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

public interface ModelStarEntityManager extends EntityManager<ModelStarEntity> {

    ModelStarEntity findByUserIdModelId(String userId, String modelId);

    void deleteByUserIdAndModelId(String userId, String modelId);

    void deleteByUserId(String userId);

}
