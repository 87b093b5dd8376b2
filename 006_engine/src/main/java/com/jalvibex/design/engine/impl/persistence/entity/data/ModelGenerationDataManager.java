/*
 * Declares storage operations for ModelGenerationEntity on top of Flowable's DataManager. The
 * query from createModelGenerationQuery feeds both the list method, which returns the API type
 * ModelGeneration, and the count method. Two bulk deletes work by package model id or by workspace
 * id.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.generation.ModelGeneration;
import com.jalvibex.design.engine.api.generation.ModelGenerationQuery;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface ModelGenerationDataManager extends DataManager<ModelGenerationEntity>{

    ModelGenerationQuery createModelGenerationQuery();

    List<ModelGeneration> findModelGenerationByQueryCriteria(ModelGenerationQuery modelGenerationQuery);

    long findModelGenerationCountByQueryCriteria(ModelGenerationQuery modelGenerationQuery);

    void deleteModelGenerationsByPackageModelId(String packageModelId);

    void deleteModelGenerationsByWorkspaceId(String workspaceId);

}
