/*
 * Manages model entities by forwarding finds, counts, lock changes and deletes to the
 * ModelDataManager, and by deleting a model's related rows held by other entity managers. Those
 * managers are looked up through the engine configuration on each call, so none are held as
 * fields. Deleting one model runs deleteRelatedData with generation removal turned on before the
 * base delete. Deleting a whole workspace runs it per model with generation removal off, then
 * removes the model rows in one data-manager call.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelQuery;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelDataManager;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class ModelEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, ModelEntity, ModelDataManager> implements ModelEntityManager {

    public ModelEntityManagerImpl(DesignEngineConfiguration engineConfiguration, ModelDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    /**
     * Runs deleteRelatedData first, while the entity and its id are still in hand, and passes true
     * so that generations of a package model are removed too.
     */
    @Override
    public void delete(ModelEntity entity, boolean fireDeleteEvent) {
        deleteRelatedData(entity, true);
        super.delete(entity, fireDeleteEvent);
    }

    @Override
    public ModelEntity findByIdWithTags(String modelId) {
        return dataManager.findByIdWithTags(modelId);
    }

    @Override
    public ModelQuery createModelQuery() {
        return dataManager.createModelQuery();
    }

    @Override
    public List<Model> findModelsByQueryCriteria(ModelQuery query) {
        return dataManager.findModelsByQueryCriteria(query);
    }

    @Override
    public long findModelCountByQueryCriteria(ModelQuery query) {
        return dataManager.findModelCountByQueryCriteria(query);
    }

    @Override
    public ModelEntity findModelByKeyTypeAndWorkspaceId(String key, ModelType type, String workspaceId, boolean includeTags) {
        return dataManager.findModelByKeyTypeAndWorkspaceId(key, type, workspaceId, includeTags);
    }

    @Override
    public List<ModelEntity> findModelByKeyTypesAndWorkspaceId(String key, List<ModelType> types, String workspaceId) {
        return dataManager.findModelByKeyTypesAndWorkspaceId(key, types, workspaceId);
    }

    @Override
    public List<ModelEntity> findModelsByWorkspaceId(String workspaceId) {
        return dataManager.findModelsByWorkspaceId(workspaceId);
    }

    @Override
    public List<ModelEntity> findModelsByKeysAndWorkspaceId(Collection<String> modelKeys, String workspaceId, boolean includeTags) {
        return dataManager.findModelsByKeysAndWorkspaceId(modelKeys, workspaceId, includeTags);
    }

    @Override
    public List<ModelEntity> findModelsByModelTypesKeysAndWorkspaceId(Map<ModelType, Collection<String>> modelKeysByModelType, String workspaceId, boolean includeTags) {
        return dataManager.findModelsByModelTypesKeysAndWorkspaceId(modelKeysByModelType, workspaceId, includeTags);
    }

    @Override
    public List<ModelEntity> findModelsByIds(Collection<String> modelIds) {
        return dataManager.findModelsByIds(modelIds);
    }

    @Override
    public List<ModelEntity> findModelsByIdsWithContent(Collection<String> modelIds) {
        return dataManager.findModelsByIdsWithContent(modelIds);
    }

    @Override
    public List<ModelEntity> findModelsByIdsAndWorkspace(Collection<String> modelIds, String workspaceId) {
        return dataManager.findModelsByIdsAndWorkspace(modelIds, workspaceId);
    }

    /**
     * The models are loaded before the bulk delete because deleteRelatedData needs each model's id
     * and package check. The single-argument overload is used, so generations of package models
     * are not removed by this method.
     */
    @Override
    public void deleteModelsByWorkspaceId(String workspaceId) {
        List<ModelEntity> models = findModelsByWorkspaceId(workspaceId);
        models.forEach(this::deleteRelatedData);
        dataManager.deleteModelsByWorkspaceId(workspaceId);
    }

    /**
     * Same cleanup as the two-argument form with deleteGenerations set to false.
     */
    protected void deleteRelatedData(Model model) {
        deleteRelatedData(model, false);
    }

    /**
     * Removes identity links with scope type "model", tag relations and plugin model relations for
     * every model. Relations and generations depend on whether the model is a package.
     */
    protected void deleteRelatedData(Model model, boolean deleteGenerations) {
        getIdentityLinkEntityManager().deleteIdentityLinksByScopeIdAndScopeType(model.getId(), "model");
        getModelTagRelationEntityManager().deleteModelTagRelationsByModelId(model.getId());
        // A package model owns relations as their package, so those are removed by package id. Any
        // other model is matched as parent or child instead.
        if (PackageType.isPackageModel(model)) {
            getModelRelationEntityManager().deleteModelRelationsByPackageModelId(model.getId());
            // Generations are keyed by package model id, so this branch only applies to package
            // models.
            if (deleteGenerations) {
                getModelGenerationEntityManager().deleteModelGenerationsByPackageModelId(model.getId());
            }
        } else {
            getModelRelationEntityManager().deleteModelRelationsByParentOrChildModelId(model.getId());
        }
        // Reached from the entity managers of the engine configuration directly rather than
        // through a protected getter.
        engineConfiguration.getEntityManagers().getPluginModelRelationEntityManager().deleteModelRelationsByModelId(model.getId());
    }

    @Override
    public int updateLastUpdateTime(String modelId, Date lastUpdateTime, String lastUpdatedBy) {
        return dataManager.updateLastUpdateTime(modelId, lastUpdateTime, lastUpdatedBy);
    }

    /**
     * The entity gets its lock fields only when the data manager reports that the lock was taken.
     * On false, its in-memory state is left as it was.
     */
    @Override
    public boolean lockModel(ModelEntity model, String lockUserId, Date lockTime) {
        boolean modelLocked = dataManager.lockModel(model, lockUserId, lockTime);
        if (modelLocked) {
            model.setLockedBy(lockUserId);
            model.setLockedAt(lockTime);
        }
        return modelLocked;
    }

    /**
     * Clears the lock fields on the entity whatever the data-manager call did, since it returns no
     * result.
     */
    @Override
    public void unlockModel(ModelEntity model) {
        dataManager.unlockModel(model);
        model.setLockedBy(null);
        model.setLockedAt(null);
    }

    /**
     * Works by id only, so no ModelEntity objects held by callers have their lock fields cleared.
     */
    @Override
    public void unlockModels(Collection<String> modelIds) {
        dataManager.unlockModels(modelIds);
    }

    @Override
    public List<ModelEntity> findRelatedModelsByPackageModelIdWithoutParentApp(String packageModelId, String workspaceId) {
        return dataManager.findRelatedModelsByPackageModelIdWithoutParentApp(packageModelId, workspaceId);
    }

    protected DesignIdentityLinkEntityManager getIdentityLinkEntityManager() {
        return engineConfiguration.getEntityManagers().getIdentityLinkEntityManager();
    }

    protected ModelRelationEntityManager getModelRelationEntityManager() {
        return engineConfiguration.getEntityManagers().getModelRelationEntityManager();
    }

    protected ModelGenerationEntityManager getModelGenerationEntityManager() {
        return engineConfiguration.getEntityManagers().getModelGenerationEntityManager();
    }

    protected ModelTagRelationEntityManager getModelTagRelationEntityManager() {
        return engineConfiguration.getEntityManagers().getModelTagRelationEntityManager();
    }
}
