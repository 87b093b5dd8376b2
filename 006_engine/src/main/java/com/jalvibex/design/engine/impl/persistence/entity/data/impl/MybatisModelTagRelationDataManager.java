/*
 * Finds and deletes the rows that link models to tags, by model id or by tag id. The lookup by
 * model id answers from the cache alone when that model was inserted in the current session.
 * Otherwise it queries through the inherited getList. Both deletes use bulkDelete with the matcher
 * for their key.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagRelationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagRelationEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelTagRelationDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelTagRelationByModelIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelTagRelationByModelTagIdMatcher;

import java.util.List;

import org.flowable.common.engine.impl.db.DbSqlSession;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisModelTagRelationDataManager extends AbstractDesignDataManager<ModelTagRelationEntity> implements ModelTagRelationDataManager {

    /**
     * relationByModelId serves both the lookup and the delete by model id; relationByModelTagId is
     * used only for the delete by tag id.
     */
    protected CachedEntityMatcher<ModelTagRelationEntity> relationByModelId = new ModelTagRelationByModelIdMatcher();
    protected CachedEntityMatcher<ModelTagRelationEntity> relationByModelTagId = new ModelTagRelationByModelTagIdMatcher();

    public MybatisModelTagRelationDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }
    
    @Override
    public Class<? extends ModelTagRelationEntity> getManagedEntityClass() {
        return ModelTagRelationEntityImpl.class;
    }
    
    @Override
    public ModelTagRelationEntity create() {
        return new ModelTagRelationEntityImpl();
    }
    
    @Override
    public List<ModelTagRelationEntity> findModelTagRelationsByModelId(String modelId) {
        DbSqlSession dbSqlSession = getDbSqlSession();
        // If the model was inserted in this session, the answer comes from cached relations only
        // and the database select is skipped.
        if (isEntityInserted(dbSqlSession, "model", modelId)) {
            return getListFromCache(relationByModelId, modelId);
        }
        // Unlike the relation lookups in MybatisModelRelationDataManager, this call passes neither
        // the session already fetched above nor a cache flag.
        return getList("selectModelTagRelationsByModelId", modelId, relationByModelId);
    }
    
    @Override
    public void deleteModelTagRelationsByModelId(String modelId) {
        bulkDelete("deleteModelTagRelationsByModelId", relationByModelId, modelId);
    }

    @Override
    public void deleteModelTagRelationsByModelTagId(String modelTagId) {
        // Deleting by tag id removes the model links to that tag and matches cached relations
        // through relationByModelTagId.
        bulkDelete("deleteModelTagRelationsByModelTagId", relationByModelTagId, modelTagId);
    }

}
