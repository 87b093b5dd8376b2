/*
 * Manages generation part entities. Every method here forwards directly to the
 * ModelGenerationPartDataManager with the same arguments. Deleting a single part uses the
 * inherited delete unchanged, because this class overrides no delete to remove related rows. The
 * three bulk deletes are called by the generation entity manager before it removes the
 * generations.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.generation.ModelGenerationPart;
import com.jalvibex.design.engine.api.generation.ModelGenerationPartQuery;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelGenerationPartDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class ModelGenerationPartEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, ModelGenerationPartEntity, ModelGenerationPartDataManager>
    implements ModelGenerationPartEntityManager {

    public ModelGenerationPartEntityManagerImpl(DesignEngineConfiguration engineConfiguration, ModelGenerationPartDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    @Override
    public ModelGenerationPartEntity findByIdWithResponse(String id) {
        return dataManager.findByIdWithResponse(id);
    }

    @Override
    public ModelGenerationPartQuery createModelGenerationPartQuery() {
        return dataManager.createModelGenerationPartQuery();
    }

    @Override
    public List<ModelGenerationPart> findModelGenerationPartByQueryCriteria(ModelGenerationPartQuery partQuery) {
        return dataManager.findModelGenerationPartByQueryCriteria(partQuery);
    }

    @Override
    public long findModelGenerationPartCountByQueryCriteria(ModelGenerationPartQuery partQuery) {
        return dataManager.findModelGenerationPartCountByQueryCriteria(partQuery);
    }

    /**
     * Removes all parts whose generation id matches, in one data-manager call.
     */
    @Override
    public void deletePartsByModelGenerationId(String modelGenerationId) {
        dataManager.deletePartsByModelGenerationId(modelGenerationId);
    }

    /**
     * Goes straight to the data manager with the package model id, so no generation entities are
     * loaded first.
     */
    @Override
    public void deletePartsByPackageModelId(String packageModelId) {
        dataManager.deletePartsByPackageModelId(packageModelId);
    }

    @Override
    public void deletePartsByWorkspaceId(String workspaceId) {
        dataManager.deletePartsByWorkspaceId(workspaceId);
    }
}
