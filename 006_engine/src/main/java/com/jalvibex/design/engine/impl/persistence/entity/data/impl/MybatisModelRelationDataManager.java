/*
 * Reads, deletes and updates model relation rows through named MyBatis statements on the current
 * DbSqlSession, and keeps the session's entity cache in step with them. The finders by package,
 * parent or child model id first ask whether that model was inserted in the current session. If it
 * was, they answer from cached relations only; if not, they query through the inherited getList.
 * The two deletes first drop the matching relations from the ModelRelationSession cache and then
 * issue a bulk delete with the same matcher. Query-object methods pass the query straight to their
 * select statements.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.runtime.ModelRelation;
import com.jalvibex.design.engine.api.runtime.ModelRelationQuery;
import com.jalvibex.design.engine.impl.persistence.cache.ModelRelationSession;
import com.jalvibex.design.engine.impl.persistence.entity.ModelRelationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelRelationEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelRelationDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelRelationByChildModelIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelRelationByPackageModelIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelRelationByParentModelIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelRelationByParentOrChildModelIdMatcher;
import com.jalvibex.design.engine.impl.runtime.ModelRelationQueryImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.flowable.common.engine.impl.db.DbSqlSession;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisModelRelationDataManager extends AbstractDesignDataManager<ModelRelationEntity> implements ModelRelationDataManager {

    /**
     * Each matcher picks cached relations for one kind of id and is paired with the statement for
     * the same key, so the cache lookup and the database lookup cover the same set of relations.
     */
    protected CachedEntityMatcher<ModelRelationEntity> relationByPackageModelId = new ModelRelationByPackageModelIdMatcher();
    protected CachedEntityMatcher<ModelRelationEntity> relationByParentOrChildModelId = new ModelRelationByParentOrChildModelIdMatcher();
    protected CachedEntityMatcher<ModelRelationEntity> relationByParentModelId = new ModelRelationByParentModelIdMatcher();
    protected CachedEntityMatcher<ModelRelationEntity> relationByChildModelId = new ModelRelationByChildModelIdMatcher();

    public MybatisModelRelationDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }
    
    @Override
    public Class<? extends ModelRelationEntity> getManagedEntityClass() {
        return ModelRelationEntityImpl.class;
    }
    
    @Override
    public ModelRelationEntity create() {
        return new ModelRelationEntityImpl();
    }
    
    @Override
    public ModelRelationQuery createModelRelationQuery() {
        // Each call builds a new query bound to the engine's command executor.
        return new ModelRelationQueryImpl(engineConfiguration.getCommandExecutor());
    }
    
    @Override
    public List<ModelRelation> findModelRelationsByQueryCriteria(ModelRelationQuery query) {
        // Because of the cast, only ModelRelationQueryImpl instances are accepted, and any other
        // ModelRelationQuery implementation throws ClassCastException; rows are mapped to
        // ModelRelationEntityImpl, the managed entity class.
        return getDbSqlSession().selectList("selectModelRelationsByQueryCriteria", (ModelRelationQueryImpl) query, getManagedEntityClass());
    }
    
    @Override
    public long findModelRelationCountByQueryCriteria(ModelRelationQuery query) {
        return (Long) getDbSqlSession().selectOne("selectModelRelationCountByQueryCriteria", query);
    }

    @Override
    public List<ModelRelationEntity> findModelRelationsByPackageModelId(String packageModelId) {
        DbSqlSession dbSqlSession = getDbSqlSession();
        // When the model is reported as inserted in this session, the database select is skipped
        // and only the cached relations that match the id are returned.
        if (isEntityInserted(dbSqlSession, "model", packageModelId)) {
            return getListFromCache(relationByPackageModelId, packageModelId);
        }
        // Otherwise the statement runs, and the true flag asks getList to consult the cache with
        // the same matcher as well, so relations created or changed in this session are taken into
        // account.
        return getList(dbSqlSession, "selectModelRelationsByPackageModelId", packageModelId, 
                        relationByPackageModelId, true);
    }

    @Override
    public List<ModelRelationEntity> findModelRelationsByParentModelId(String parentModelId) {
        DbSqlSession dbSqlSession = getDbSqlSession();
        if (isEntityInserted(dbSqlSession, "model", parentModelId)) {
            return getListFromCache(relationByParentModelId, parentModelId);
        }
        return getList(dbSqlSession, "selectModelRelationsByParentModelId", parentModelId, 
                        relationByParentModelId, true);
    }

    @Override
    public List<ModelRelationEntity> findModelRelationsByChildModelId(String childModelId) {
        DbSqlSession dbSqlSession = getDbSqlSession();
        if (isEntityInserted(dbSqlSession, "model", childModelId)) {
            return getListFromCache(relationByChildModelId, childModelId);
        }
        return getList(dbSqlSession, "selectModelRelationsByChildModelId", childModelId,
                        relationByChildModelId, true);
    }
    
    @Override
    public void deleteModelRelationsByPackageModelId(String packageModelId) {
        // Cache removal runs before bulkDelete so that the matcher still finds the relations in
        // the cache; this clears them from the ModelRelationSession as well as from the database.
        removeRelationsFromModelRelationSessionCache(relationByPackageModelId, packageModelId);
        bulkDelete("deleteModelRelationsByPackageModelId", relationByPackageModelId, packageModelId);
    }
    
    @Override
    public void deleteModelRelationsByParentOrChildModelId(String modelId) {
        // Same order as the package-id delete, but the matcher selects relations whose parent or
        // whose child is the given model.
        removeRelationsFromModelRelationSessionCache(relationByParentOrChildModelId, modelId);
        bulkDelete("deleteModelRelationsByParentOrChildModelId", relationByParentOrChildModelId, modelId);
    }
    
    /**
     * Collects the cached relations that match the matcher and parameter and hands them to
     * ModelRelationSession for removal; when none match, the session is never fetched.
     */
    protected void removeRelationsFromModelRelationSessionCache(CachedEntityMatcher<ModelRelationEntity> entityMatcher,
    													Object parameter) {
    	List<ModelRelationEntity> entitiesToBeDeletedFromCache = getListFromCache(entityMatcher, parameter);
    	if (!entitiesToBeDeletedFromCache.isEmpty()) {
    		ModelRelationSession modelRelationSession = getSession(ModelRelationSession.class);
    		modelRelationSession.removeAllRelationsFromCache(entitiesToBeDeletedFromCache);
    	}
    }
    
    @Override
    public Set<String> findModelRelationsWithExternalPackages(String appId) {
        // Wrapping the returned list in a HashSet drops duplicate strings, so a value returned by
        // several rows appears once, and the row order is not kept.
        return new HashSet<>(getDbSqlSession().selectList("selectModelRelationsWithExternalPackages", appId));
    }
    
    @Override
    public Set<String> findModelRelationsToExternalPackages(String appId) {
        // Same pattern as the method above, with the statement for relations pointing to external
        // packages.
        return new HashSet<>(getDbSqlSession().selectList("selectModelRelationsToExternalPackages", appId));
    }

    @Override
    public void updateModelKey(String modelId, String newModelKey) {
        // Map.of throws NullPointerException if modelId or newModelKey is null, so neither
        // argument may be null.
        getDbSqlSession().update("updateModelKeyOfModelRelations", Map.of("modelId" ,modelId, 
                                                                          "newModelKey", newModelKey));
    }

}
