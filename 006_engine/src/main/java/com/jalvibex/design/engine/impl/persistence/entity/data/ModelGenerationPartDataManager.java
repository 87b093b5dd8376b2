/*
 * Declares storage operations for ModelGenerationPartEntity on top of Flowable's DataManager.
 * Besides the inherited find by id, it adds findByIdWithResponse as a second by-id read. The query
 * from createModelGenerationPartQuery feeds both the list and count methods. Bulk deletes can be
 * scoped by generation id, package model id or workspace id.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.generation.ModelGenerationPart;
import com.jalvibex.design.engine.api.generation.ModelGenerationPartQuery;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationPartEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface ModelGenerationPartDataManager extends DataManager<ModelGenerationPartEntity>{

    ModelGenerationPartEntity findByIdWithResponse(String generationId);

    ModelGenerationPartQuery createModelGenerationPartQuery();

    List<ModelGenerationPart> findModelGenerationPartByQueryCriteria(ModelGenerationPartQuery modelGenerationPartQuery);

    long findModelGenerationPartCountByQueryCriteria(ModelGenerationPartQuery modelGenerationPartQuery);

    void deletePartsByModelGenerationId(String modelGenerationId);

    void deletePartsByPackageModelId(String packageModelId);

    void deletePartsByWorkspaceId(String workspaceId);

}
