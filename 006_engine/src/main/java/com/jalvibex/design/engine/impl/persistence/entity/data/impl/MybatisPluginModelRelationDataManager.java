/*
 * Keeps relations between plugins and models, read and deleted by model id through the session's
 * entity cache as well as the database. Relations of a model inserted in the current session come
 * only from the cache. Deleting a model's relations first clears them from the model relation
 * session's own cache and only then runs the bulk delete. The lookup for several model ids at once
 * bypasses the cache.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.cache.ModelRelationSession;
import com.jalvibex.design.engine.impl.persistence.entity.PluginModelRelationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PluginModelRelationEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.PluginModelRelationDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.PluginModelRelationByModelIdMatcher;

import java.util.Collection;
import java.util.List;

import org.flowable.common.engine.impl.db.DbSqlSession;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisPluginModelRelationDataManager extends AbstractDesignDataManager<PluginModelRelationEntity> implements PluginModelRelationDataManager {

    /**
     * Shared by the single-model lookup, the cache cleanup and the bulk delete, so all three
     * select the same relations.
     */
    protected CachedEntityMatcher<PluginModelRelationEntity> relationByModelId = new PluginModelRelationByModelIdMatcher();

    public MybatisPluginModelRelationDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends PluginModelRelationEntity> getManagedEntityClass() {
        return PluginModelRelationEntityImpl.class;
    }

    @Override
    public PluginModelRelationEntity create() {
        return new PluginModelRelationEntityImpl();
    }

    @Override
    public List<PluginModelRelationEntity> findModelRelationsByModelId(String modelId) {
        DbSqlSession dbSqlSession = getDbSqlSession();
        // For a model inserted in this session the select is skipped and only cached relations are
        // returned, because its rows are not expected in the database yet.
        if (isEntityInserted(dbSqlSession, "model", modelId)) {
            return getListFromCache(relationByModelId, modelId);
        }
        // Reuses the session fetched above, and the matcher adds cached relations to the queried
        // rows.
        return getList(dbSqlSession, "selectPluginModelRelationsByModelId", modelId, relationByModelId, true);
    }

    @Override
    public List<PluginModelRelationEntity> findModelRelationsByModelIds(Collection<String> modelIds) {
        // There is no cache check here, so only rows the database returns are listed.
        return getDbSqlSession().selectList("selectPluginModelRelationsByModelIds", modelIds);
    }

    @Override
    public void deleteModelRelationsByModelId(String modelId) {
        // Runs before the bulk delete so that the cache lookup still sees the relations about to
        // be removed.
        removeRelationsFromModelRelationSessionCache(relationByModelId, modelId);
        bulkDelete("deletePluginModelRelationsByModelId", relationByModelId, modelId);
    }

    protected void removeRelationsFromModelRelationSessionCache(CachedEntityMatcher<PluginModelRelationEntity> entityMatcher, Object parameter) {
        // Collects the cached relations the matcher accepts for the parameter, and an empty list
        // means there is nothing to drop.
        List<PluginModelRelationEntity> entitiesToBeDeletedFromCache = getListFromCache(entityMatcher, parameter);
        if (!entitiesToBeDeletedFromCache.isEmpty()) {
            // The ModelRelationSession keeps its own cache apart from the entity cache, so it is
            // told explicitly which relations to drop.
            getSession(ModelRelationSession.class).removeAllPluginRelationsFromCache(entitiesToBeDeletedFromCache);
        }
    }
}
