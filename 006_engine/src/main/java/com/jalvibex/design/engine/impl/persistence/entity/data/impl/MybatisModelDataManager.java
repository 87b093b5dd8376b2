/*
 * Reads and writes model rows through named MyBatis statements, and merges them with entities
 * already in the session's entity cache. Finder methods pass one of the matcher fields to the
 * inherited getList, getEntity and bulkDelete helpers, so models in the cache are matched by the
 * same criteria as the statement. The tag-aware variants then pass their results through
 * initializeTagsIfNeeded, which loads tag relations from the tag-relation entity manager at most
 * once per entity. The lock, unlock and last-update methods run direct updates, and the lock and
 * last-update methods return row counts.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelQuery;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagRelationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelByIdsMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelByKeyTypeAndWorkspaceIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelByKeyTypesAndWorkspaceIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelByModelKeysAndWorkspaceIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelByModelTypesKeysAndWorkspaceIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelByWorkspaceIdMatcher;
import com.jalvibex.design.engine.impl.runtime.ModelQueryImpl;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisModelDataManager extends AbstractDesignDataManager<ModelEntity> implements ModelDataManager {

    /**
     * Each matcher goes to a helper together with a statement of the same criteria, so it must
     * pick out the same models in the cache that the statement selects. The id matcher serves
     * three id lookups.
     */
    protected CachedEntityMatcher<ModelEntity> modelByWorkspaceId = new ModelByWorkspaceIdMatcher();
    protected CachedEntityMatcher<ModelEntity> modelByModelKeysAndWorkspaceId = new ModelByModelKeysAndWorkspaceIdMatcher();
    protected CachedEntityMatcher<ModelEntity> modelByModelTypesKeysAndWorkspaceId = new ModelByModelTypesKeysAndWorkspaceIdMatcher();
    protected CachedEntityMatcher<ModelEntity> modelByIds = new ModelByIdsMatcher();
    /**
     * This is the only single-result matcher, because getEntity needs one; both the tag and
     * non-tag key lookups use it.
     */
    protected SingleCachedEntityMatcher<ModelEntity> modelByKeyTypeAndWorkspaceId = new ModelByKeyTypeAndWorkspaceIdMatcher();
    protected CachedEntityMatcher<ModelEntity> modelByKeyTypesAndWorkspaceId = new ModelByKeyTypesAndWorkspaceIdMatcher();

    public MybatisModelDataManager(DesignEngineConfiguration designEngineConfiguration) {
        super(designEngineConfiguration);
    }

    @Override
    public Class<? extends ModelEntity> getManagedEntityClass() {
        return ModelEntityImpl.class;
    }

    @Override
    public ModelEntity create() {
        return new ModelEntityImpl();
    }

    @Override
    public ModelEntity findByIdWithTags(String modelId) {
        // Looking in the cache by id first returns the instance already loaded in this session
        // rather than a second copy from the database.
        ModelEntity cachedEntity = getEntityCache().findInCache(getManagedEntityClass(), modelId);
        if (cachedEntity != null) {
            // A cached model may have been loaded by a statement that did not read tags, so its
            // tags are filled in before it is returned.
            return initializeTagsIfNeeded(cachedEntity);
        }
        // On a cache miss the tag-joining statement loads the model, and the result is returned
        // without passing through initializeTagsIfNeeded.
        return findByQuery("selectModelWithTagsById", modelId);
    }

    /**
     * A null entity, or one whose tags are already initialized, is returned untouched; otherwise
     * its tag relations are fetched by model id and applied. Returning the argument lets this wrap
     * a finder call directly.
     */
    protected ModelEntity initializeTagsIfNeeded(ModelEntity modelEntity) {
        if (modelEntity != null && !modelEntity.isTagsInitialized()) {
            List<ModelTagRelationEntity> tagRelations = engineConfiguration.getEntityManagers()
                .getModelTagRelationEntityManager()
                .findModelTagRelationsByModelId(modelEntity.getId());

            modelEntity.setTagsFromTagRelations(tagRelations);
        }
        return modelEntity;
    }

    @Override
    public ModelQuery createModelQuery() {
        return new ModelQueryImpl(engineConfiguration.getCommandExecutor());
    }

    @Override
    public List<Model> findModelsByQueryCriteria(ModelQuery query) {
        // The cast expects a query built by createModelQuery; any other ModelQuery implementation
        // fails with a ClassCastException.
        ModelQueryImpl modelQuery = (ModelQueryImpl) query;

        String statement;
        // Three independent flags pick one of eight statements. For example, includeTags true,
        // includeContent false and a non-null star-info user give
        // selectModelsWithoutContentWithTagsWithModelStarInfoByQueryCriteria.
        if (modelQuery.isIncludeTags()) {
            if (modelQuery.isIncludeContent()) {
                if (modelQuery.getIncludeModelStarInfoFor() != null) {
                    statement = "selectModelsWithContentWithTagsWithModelStarInfoByQueryCriteria";
                } else {
                    statement = "selectModelsWithContentWithTagsByQueryCriteria";
                }
            } else {
                if (modelQuery.getIncludeModelStarInfoFor() != null) {
                    statement = "selectModelsWithoutContentWithTagsWithModelStarInfoByQueryCriteria";
                } else {
                    statement = "selectModelsWithoutContentWithTagsByQueryCriteria";
                }
            }
        } else {
            if (modelQuery.isIncludeContent()) {
                if (modelQuery.getIncludeModelStarInfoFor() != null) {
                    statement = "selectModelsWithContentWithModelStarInfoByQueryCriteria";
                } else {
                    statement = "selectModelsWithContentByQueryCriteria";
                }
            } else {
                if (modelQuery.getIncludeModelStarInfoFor() != null) {
                    statement = "selectModelsWithoutContentWithModelStarInfoByQueryCriteria";
                } else {
                    statement = "selectModelsWithoutContentByQueryCriteria";
                }
            }
        }
        return getDbSqlSession().selectList(statement, modelQuery, getManagedEntityClass());
    }

    @Override
    public long findModelCountByQueryCriteria(ModelQuery query) {
        // The count statement takes the query uncast, and one statement serves every combination
        // of include flags.
        return (Long) getDbSqlSession().selectOne("selectModelCountByQueryCriteria", query);
    }

    @Override
    public ModelEntity findModelByKeyTypeAndWorkspaceId(String modelKey, ModelType modelType, String workspaceId, boolean includeTags) {
        // A HashMap accepts null key, type or workspace values, whereas the Map.of calls further
        // down throw NullPointerException on null.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("key", modelKey);
        parameters.put("type", modelType);
        parameters.put("workspaceId", workspaceId);
        // Both branches share one matcher, so a cached hit may have come from either statement;
        // the tag branch therefore still runs initializeTagsIfNeeded, which also accepts a null
        // result.
        if (!includeTags) {
            return getEntity("selectModelByKeyTypeAndWorkspaceId",
                    parameters,
                    modelByKeyTypeAndWorkspaceId,
                    true);
        } else {
            return initializeTagsIfNeeded(
                    getEntity("selectModelWithTagsByKeyTypeAndWorkspaceId",
                            parameters,
                            modelByKeyTypeAndWorkspaceId,
                            true)
            );
        }
    }

    @Override
    public List<ModelEntity> findModelByKeyTypesAndWorkspaceId(String modelKey, List<ModelType> modelTypes, String workspaceId) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("key", modelKey);
        parameters.put("types", modelTypes);
        parameters.put("workspaceId", workspaceId);
        // Unlike the other key lookups, this one has no includeTags option and never initializes
        // tags.
        return getList("selectModelByKeyTypesAndWorkspaceId", parameters, modelByKeyTypesAndWorkspaceId);
    }

    @Override
    public List<ModelEntity> findModelsByWorkspaceId(String workspaceId) {
        return getList("selectModelsByWorkspaceId",
                workspaceId,
                modelByWorkspaceId);
    }

    @Override
    public List<ModelEntity> findModelsByKeysAndWorkspaceId(Collection<String> modelKeys, String workspaceId, boolean includeTags) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("modelKeys", modelKeys);
        parameters.put("workspaceId", workspaceId);
        if (!includeTags) {
            return getList("selectModelsByKeysAndWorkspaceId",
                    parameters,
                    modelByModelKeysAndWorkspaceId);
        } else {
            List<ModelEntity> results = getList("selectModelsWithTagsByKeysAndWorkspaceId",
                    parameters,
                    modelByModelKeysAndWorkspaceId);
            // Entities merged in from the cache through the shared matcher may lack tags, so each
            // entity in the list gets its tags loaded in place before the list is returned.
            results.forEach(this::initializeTagsIfNeeded);

            return results;
        }
    }

    @Override
    public List<ModelEntity> findModelsByModelTypesKeysAndWorkspaceId(Map<ModelType, Collection<String>> modelKeysByModelType, String workspaceId, boolean includeTags) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("modelKeysByModelType", modelKeysByModelType);
        parameters.put("workspaceId", workspaceId);

        if (!includeTags) {
            return getList("selectModelsByModelTypesKeysAndWorkspaceId",
                    parameters,
                    modelByModelTypesKeysAndWorkspaceId);
        } else {
            List<ModelEntity> results = getList("selectModelsWithTagsByModelTypesKeysAndWorkspaceId",
                    parameters,
                    modelByModelTypesKeysAndWorkspaceId);
            results.forEach(this::initializeTagsIfNeeded);

            return results;
        }
    }

    @Override
    public List<ModelEntity> findModelsByIds(Collection<String> modelIds) {
        // The ids are grouped into sub-lists so the statement can build several IN groups instead
        // of one unbounded list.
        List<List<String>> safeModelIds = createSafeInValuesList(modelIds);
        Map<String, Object> parameters = Map.of("safeModelIds", safeModelIds);
        return getList("selectModelsByIds",
                parameters,
                modelByIds);
    }

    @Override
    public List<ModelEntity> findModelsByIdsWithContent(Collection<String> modelIds) {
        List<List<String>> safeModelIds = createSafeInValuesList(modelIds);
        Map<String, Object> parameters = Map.of("safeModelIds", safeModelIds);
        return getList("selectModelsByIdsWithContent",
                parameters,
                modelByIds);
    }

    @Override
    public List<ModelEntity> findModelsByIdsAndWorkspace(Collection<String> modelIds, String workspaceId) {
        List<List<String>> safeModelIds = createSafeInValuesList(modelIds);
        // Map.of throws NullPointerException for a null workspace id.
        Map<String, Object> parameters = Map.of("safeModelIds", safeModelIds, "workspaceId", workspaceId);
        // This uses the same statement and matcher as findModelsByIds and differs only by the
        // extra workspaceId entry.
        return getList("selectModelsByIds",
                parameters,
                modelByIds);
    }

    @Override
    public List<ModelEntity> findRelatedModelsByPackageModelIdWithoutParentApp(String packageModelId, String workspaceId) {
        Map<String, Object> parameters = Map.of("packageModelId", packageModelId, "workspaceId", workspaceId);
        // No matcher is passed, so the result comes from the statement alone and no cached
        // entities are merged in. A null argument makes Map.of throw.
        return getList("findRelatedModelsByPackageModelIdWithoutParentApp", parameters);
    }

    @Override
    public void deleteModelsByWorkspaceId(String workspaceId) {
        // The workspace matcher lets the bulk delete also pick out cached models of that workspace
        // along with the deleted rows.
        bulkDelete("deleteModelsByWorkspaceId", modelByWorkspaceId, workspaceId);
    }

    @Override
    public int updateLastUpdateTime(String modelId, Date updateTime, String updateUserId) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", modelId);
        params.put("lastUpdateTime", updateTime);
        params.put("lastUpdatedBy", updateUserId);
        // Returns the number of rows the statement changed.
        return getDbSqlSession().directUpdate("updateModelLastUpdateTime", params);
    }

    @Override
    public boolean lockModel(ModelEntity model, String lockUserId, Date lockTime) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("id", model.getId());
        parameters.put("lockedBy", lockUserId);
        parameters.put("lockedAt", lockTime);
        // The lock counts as taken only when at least one row changed, so a count of zero,
        // whatever condition the statement applies, yields false.
        int changedRows = getDbSqlSession().directUpdate("lockModel", parameters);
        return changedRows > 0;
    }

    @Override
    public void unlockModel(ModelEntity model) {
        // Only the id is sent, so the in-memory entity's fields are not changed by this call.
        getDbSqlSession().directUpdate("unlockModel", model.getId());
    }

    @Override
    public void unlockModels(Collection<String> modelIds) {
        // The id collection goes to the statement as it is, without the sub-list grouping that the
        // id lookups use.
        getDbSqlSession().directUpdate("unlockModels", modelIds);
    }

}
