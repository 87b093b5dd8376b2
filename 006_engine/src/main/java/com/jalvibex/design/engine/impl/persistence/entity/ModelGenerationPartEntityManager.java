/*
 * Declares the entity-manager operations for generation parts: a lookup by id that includes the
 * response, query creation, find and count by query, and deletes by generation, package model or
 * workspace.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.generation.ModelGenerationPart;
import com.jalvibex.design.engine.api.generation.ModelGenerationPartQuery;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

public interface ModelGenerationPartEntityManager extends EntityManager<ModelGenerationPartEntity> {

    /**
     * A separate lookup from the inherited findById, named for loading the part together with its
     * response.
     */
    ModelGenerationPartEntity findByIdWithResponse(String id);

    ModelGenerationPartQuery createModelGenerationPartQuery();

    List<ModelGenerationPart> findModelGenerationPartByQueryCriteria(ModelGenerationPartQuery partQuery);

    long findModelGenerationPartCountByQueryCriteria(ModelGenerationPartQuery partQuery);


    /**
     * Used by ModelGenerationEntityManagerImpl before it deletes a single generation.
     */
    void deletePartsByModelGenerationId(String modelGenerationId);

    /**
     * Used before generations are deleted by package model id.
     */
    void deletePartsByPackageModelId(String packageModelId);

    void deletePartsByWorkspaceId(String workspaceId);

}
