/*
 * Declares the model operations on top of the generic manager: lookups by id, key, type, workspace
 * and package model, query creation with list and count, bulk deletion per workspace, stamping of
 * the last update, and locking. Several finders take an includeTags flag that selects whether tags
 * are loaded with the models.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelQuery;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

/**
 * Models, their lookups by key and workspace, and their locks. Deleting a model also removes its
 * identity links, tag relations, model relations and plugin relations.
 */
public interface ModelEntityManager extends EntityManager<ModelEntity> {

    ModelEntity findByIdWithTags(String modelId);

    ModelQuery createModelQuery();

    List<Model> findModelsByQueryCriteria(ModelQuery query);

    long findModelCountByQueryCriteria(ModelQuery query);

    /**
     * Looks the model up without loading its tags.
     */
    default ModelEntity findModelByKeyTypeAndWorkspaceId(String key, ModelType type, String workspaceId) {
        // Forwards to the four-argument method with includeTags set to false, so implementations
        // only need to provide that one.
        return findModelByKeyTypeAndWorkspaceId(key, type, workspaceId, false);
    }

    ModelEntity findModelByKeyTypeAndWorkspaceId(String key, ModelType type, String workspaceId, boolean includeTags);

    List<ModelEntity> findModelByKeyTypesAndWorkspaceId(String key, List<ModelType> types, String workspaceId);

    List<ModelEntity> findModelsByWorkspaceId(String workspaceId);

    List<ModelEntity> findModelsByKeysAndWorkspaceId(Collection<String> modelKeys, String workspaceId, boolean includeTags);

    /**
     * Keys are grouped by model type, so one call can look up keys of several types in a single
     * workspace.
     */
    List<ModelEntity> findModelsByModelTypesKeysAndWorkspaceId(Map<ModelType, Collection<String>> modelKeysByModelType, String workspaceId, boolean includeTags);

    List<ModelEntity> findModelsByIds(Collection<String> modelIds);

    List<ModelEntity> findModelsByIdsWithContent(Collection<String> modelIds);

    List<ModelEntity> findModelsByIdsAndWorkspace(Collection<String> modelIds, String workspaceId);

    void deleteModelsByWorkspaceId(String workspaceId);

    int updateLastUpdateTime(String modelId, Date lastUpdateTime, String lastUpdatedBy);

    boolean lockModel(ModelEntity model, String lockUserId, Date lockTime);

    void unlockModel(ModelEntity model);

    /**
     * Takes ids rather than entities, so the models need not be loaded before they are unlocked.
     */
    void unlockModels(Collection<String> modelIds);

    List<ModelEntity> findRelatedModelsByPackageModelIdWithoutParentApp(String packageModelId, String workspaceId);
}
