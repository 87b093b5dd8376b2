/*
 * Declares the storage contract for ModelEntity records on top of Flowable's generic DataManager,
 * which already supplies create, find by id, insert, update and delete. Criteria reads start from
 * createModelQuery. The ModelQuery it returns goes to findModelsByQueryCriteria for a list of the
 * API type Model, or to findModelCountByQueryCriteria for a count, so one set of criteria can
 * serve both calls. The other methods look up entities by key, type, workspace or id, delete by
 * workspace and handle lock state.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelQuery;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface ModelDataManager extends DataManager<ModelEntity> {

    ModelEntity findByIdWithTags(String modelId);

    ModelQuery createModelQuery();

    List<Model> findModelsByQueryCriteria(ModelQuery modelQuery);

    long findModelCountByQueryCriteria(ModelQuery modelQuery);

    /**
     * Takes one ModelType and returns a single entity. The variant below takes a list of types and
     * returns a list.
     */
    ModelEntity findModelByKeyTypeAndWorkspaceId(String modelKey, ModelType modelType, String workspaceId, boolean includeContent);

    List<ModelEntity> findModelByKeyTypesAndWorkspaceId(String modelKey, List<ModelType> modelTypes, String workspaceId);

    List<ModelEntity> findModelsByWorkspaceId(String workspaceId);

    List<ModelEntity> findModelsByKeysAndWorkspaceId(Collection<String> modelKeys, String workspaceId, boolean includeContent);

    /**
     * Each ModelType in the map carries its own collection of keys, so a single call can ask for a
     * different key set per type within one workspace.
     */
    List<ModelEntity> findModelsByModelTypesKeysAndWorkspaceId(Map<ModelType, Collection<String>> modelTypesKeys, String workspaceId, boolean includeContent);

    List<ModelEntity> findModelsByIds(Collection<String> modelIds);

    List<ModelEntity> findModelsByIdsWithContent(Collection<String> modelIds);

    List<ModelEntity> findModelsByIdsAndWorkspace(Collection<String> modelIds, String workspaceId);

    List<ModelEntity> findRelatedModelsByPackageModelIdWithoutParentApp(String packageModelId, String modelType);

    void deleteModelsByWorkspaceId(String workspaceId);

    /**
     * Returns an int rather than the entity.
     */
    int updateLastUpdateTime(String modelId, Date lastUpdateTime, String modifiedBy);

    /**
     * Locking reports its outcome as a boolean, while both unlock methods return nothing.
     * unlockModels needs only ids, so callers can release several models without having the
     * entities at hand.
     */
    boolean lockModel(ModelEntity model, String lockOwner, Date lockDate);
    
    void unlockModel(ModelEntity model);

    void unlockModels(Collection<String> modelIds);
}
