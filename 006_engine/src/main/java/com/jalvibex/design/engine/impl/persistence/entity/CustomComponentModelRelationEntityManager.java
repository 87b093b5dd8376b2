/*
 * Finds and deletes the component links of one model, addressed only by its model id.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

/**
 * Custom components used by models.
 */
public interface CustomComponentModelRelationEntityManager extends EntityManager<CustomComponentModelRelationEntity> {

    List<CustomComponentModelRelationEntity> findModelRelationsByModelId(String modelId);

    /**
     * This is a bulk delete keyed by model id, not by relation id.
     */
    void deleteModelRelationsByModelId(String modelId);
}
