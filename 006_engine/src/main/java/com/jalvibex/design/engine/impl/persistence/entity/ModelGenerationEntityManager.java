/*
 * Declares the entity-manager operations for model generations: query creation, find and count by
 * query, and bulk deletes by package model id or workspace id.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.generation.ModelGeneration;
import com.jalvibex.design.engine.api.generation.ModelGenerationQuery;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

public interface ModelGenerationEntityManager extends EntityManager<ModelGenerationEntity> {

    ModelGenerationQuery createModelGenerationQuery();

    List<ModelGeneration> findModelGenerationByQueryCriteria(ModelGenerationQuery modelQuery);

    long findModelGenerationCountByQueryCriteria(ModelGenerationQuery modelQuery);


    /**
     * Called by ModelEntityManagerImpl when a package model is deleted and generation removal is
     * requested.
     */
    void deleteModelGenerationsByPackageModelId(String packageModelId);

    void deleteModelGenerationsByWorkspaceId(String workspaceId);
}
