/*
 * Declares listing the tag links of one model and bulk-deleting links either by model id or by tag
 * id, on top of Flowable's generic entity operations.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

public interface ModelTagRelationEntityManager extends EntityManager<ModelTagRelationEntity> {

    List<ModelTagRelationEntity> findModelTagRelationsByModelId(String modelId);

    void deleteModelTagRelationsByModelId(String modelId);
    
    void deleteModelTagRelationsByModelTagId(String modelTagId);
}
