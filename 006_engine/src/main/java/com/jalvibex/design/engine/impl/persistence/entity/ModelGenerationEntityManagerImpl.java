/*
 * Manages model generation entities, forwarding queries and counts to the
 * ModelGenerationDataManager. Each delete path first removes the generation parts through the part
 * entity manager, which is fetched from the engine configuration, and only then removes the
 * generation rows. This holds for one entity, for all generations of a package model, and for a
 * workspace.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.generation.ModelGeneration;
import com.jalvibex.design.engine.api.generation.ModelGenerationQuery;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelGenerationDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class ModelGenerationEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, ModelGenerationEntity, ModelGenerationDataManager> 
    implements ModelGenerationEntityManager {

    public ModelGenerationEntityManagerImpl(DesignEngineConfiguration engineConfiguration, ModelGenerationDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    /**
     * Deletes the parts of this generation by its id before the base delete, so no parts are left
     * pointing at a removed generation id.
     */
    @Override
    public void delete(ModelGenerationEntity entity, boolean fireDeleteEvent) {
        deleteRelatedData(entity);
        super.delete(entity, fireDeleteEvent);
    }

    @Override
    public ModelGenerationQuery createModelGenerationQuery() {
        return dataManager.createModelGenerationQuery();
    }

    @Override
    public List<ModelGeneration> findModelGenerationByQueryCriteria(ModelGenerationQuery modelQuery) {
        return dataManager.findModelGenerationByQueryCriteria(modelQuery);
    }

    @Override
    public long findModelGenerationCountByQueryCriteria(ModelGenerationQuery modelQuery) {
        return dataManager.findModelGenerationCountByQueryCriteria(modelQuery);
    }

    /**
     * Parts are removed by the same package model id before the generations, so both lookups use
     * that id rather than the generation ids.
     */
    @Override
    public void deleteModelGenerationsByPackageModelId(String packageModelId) {
        getModelGenerationPartEntityManager().deletePartsByPackageModelId(packageModelId);
        dataManager.deleteModelGenerationsByPackageModelId(packageModelId);
    }

    /**
     * Uses the same parts-then-generations order as the package path, scoped by workspace id.
     */
    @Override
    public void deleteModelGenerationsByWorkspaceId(String workspaceId) {
        getModelGenerationPartEntityManager().deletePartsByWorkspaceId(workspaceId);
        dataManager.deleteModelGenerationsByWorkspaceId(workspaceId);
    }

    protected void deleteRelatedData(ModelGenerationEntity entity) {
        getModelGenerationPartEntityManager().deletePartsByModelGenerationId(entity.getId());
    }

    protected ModelGenerationPartEntityManager getModelGenerationPartEntityManager() {
        return engineConfiguration.getEntityManagers().getModelGenerationPartEntityManager();
    }
}
