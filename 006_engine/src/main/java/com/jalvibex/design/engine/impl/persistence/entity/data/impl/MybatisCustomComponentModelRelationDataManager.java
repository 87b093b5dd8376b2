/*
 * Reads and deletes the relation entities that link custom components to a model, keyed by model
 * id. A read first checks whether the model was inserted in the current session. If it was, the
 * relations come from the session cache alone; otherwise a select runs with the same matcher. A
 * delete first drops the matched relations from the model-relation session's cache, then
 * bulk-deletes them using the same matcher and model id.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.cache.ModelRelationSession;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentModelRelationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentModelRelationEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.CustomComponentModelRelationDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.CustomComponentModelRelationByModelIdMatcher;

import java.util.List;

import org.flowable.common.engine.impl.db.DbSqlSession;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisCustomComponentModelRelationDataManager extends AbstractDesignDataManager<CustomComponentModelRelationEntity> implements CustomComponentModelRelationDataManager {
    
    /**
     * Selects cached relations whose model id equals the parameter. The read, the cache removal
     * and the bulk delete all share it.
     */
    protected CachedEntityMatcher<CustomComponentModelRelationEntity> relationByModelId = new CustomComponentModelRelationByModelIdMatcher();

    public MybatisCustomComponentModelRelationDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends CustomComponentModelRelationEntity> getManagedEntityClass() {
        return CustomComponentModelRelationEntityImpl.class;
    }

    @Override
    public CustomComponentModelRelationEntity create() {
        return new CustomComponentModelRelationEntityImpl();
    }

    @Override
    public List<CustomComponentModelRelationEntity> findModelRelationsByModelId(String modelId) {
        DbSqlSession dbSqlSession = getDbSqlSession();
        // When the model counts as inserted in this session, the relations are read from the
        // session cache with the matcher and no select is issued.
        if (isEntityInserted(dbSqlSession, "model", modelId)) {
            return getListFromCache(relationByModelId, modelId);
        }
        // Otherwise the select runs with the matcher passed along and the flag set to true.
        return getList(dbSqlSession, "selectCustomComponentModelRelationsByModelId", modelId, relationByModelId, true);
    }

    @Override
    public void deleteModelRelationsByModelId(String modelId) {
        // Runs before bulkDelete, with the same matcher and model id that bulkDelete then
        // receives.
        removeRelationsFromModelRelationSessionCache(relationByModelId, modelId);
        bulkDelete("deleteCustomComponentModelRelationsByModelId", relationByModelId, modelId);
    }

    protected void removeRelationsFromModelRelationSessionCache(CachedEntityMatcher<CustomComponentModelRelationEntity> entityMatcher, Object parameter) {
        // When nothing matches, the ModelRelationSession is never fetched.
        List<CustomComponentModelRelationEntity> entitiesToBeDeletedFromCache = getListFromCache(entityMatcher, parameter);
        if (!entitiesToBeDeletedFromCache.isEmpty()) {
            ModelRelationSession modelRelationSession = getSession(ModelRelationSession.class);
            modelRelationSession.removeAllCustomComponentRelationsFromCache(entitiesToBeDeletedFromCache);
        }
    }
}
