/*
 * Persists model generation parts through named MyBatis statements. findByIdWithResponse reuses a
 * cached part only when its response is present and otherwise reads it with a response-loading
 * statement. Queries from createModelGenerationPartQuery feed the list and count methods. The
 * parts can be deleted by generation, package model or workspace, and only the generation delete
 * uses a cache matcher.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.generation.ModelGenerationPart;
import com.jalvibex.design.engine.api.generation.ModelGenerationPartQuery;
import com.jalvibex.design.engine.impl.generation.ModelGenerationPartQueryImpl;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationPartEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationPartEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelGenerationPartDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelGenerationPartByModelGenerationIdMatcher;

import java.util.List;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisModelGenerationPartDataManager extends AbstractDesignDataManager<ModelGenerationPartEntity>
        implements ModelGenerationPartDataManager {

    protected CachedEntityMatcher<ModelGenerationPartEntity> modelGenerationPartByModelGenerationIdMatcher = new ModelGenerationPartByModelGenerationIdMatcher();

    public MybatisModelGenerationPartDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends ModelGenerationPartEntity> getManagedEntityClass() {
        return ModelGenerationPartEntityImpl.class;
    }

    @Override
    public ModelGenerationPartEntity create() {
        return new ModelGenerationPartEntityImpl();
    }

    @Override
    public ModelGenerationPartEntity findByIdWithResponse(String modelGenerationPartId) {
        // A cached part is reused only if its response is non-null; a cached part with a null
        // response is read again with the response statement.
        ModelGenerationPartEntity modelGenerationPartEntity = getEntityCache().findInCache(getManagedEntityClass(), modelGenerationPartId);
        if (modelGenerationPartEntity != null) {
            if (modelGenerationPartEntity.getResponse() == null) {
                modelGenerationPartEntity = (ModelGenerationPartEntity) getDbSqlSession().selectOne("selectModelGenerationPartWithResponse", modelGenerationPartId);
            }
        } else {
            // A part that is not in the cache at all is read with the same statement, so both
            // paths return what that statement loads.
            modelGenerationPartEntity = (ModelGenerationPartEntity) getDbSqlSession().selectOne("selectModelGenerationPartWithResponse", modelGenerationPartId);
        }
        return modelGenerationPartEntity;
    }

    @Override
    public ModelGenerationPartQuery createModelGenerationPartQuery() {
        return new ModelGenerationPartQueryImpl(engineConfiguration.getCommandExecutor());
    }

    @Override
    public List<ModelGenerationPart> findModelGenerationPartByQueryCriteria(ModelGenerationPartQuery modelGenerationPartQuery) {
        // The cast expects a query from createModelGenerationPartQuery; any other implementation
        // fails with a ClassCastException.
        return getDbSqlSession().selectList("selectModelGenerationPartByQueryCriteria",
                (ModelGenerationPartQueryImpl) modelGenerationPartQuery,
                getManagedEntityClass());
    }

    @Override
    public long findModelGenerationPartCountByQueryCriteria(ModelGenerationPartQuery modelGenerationPartQuery) {
        // The count takes the same criteria object as the list method, uncast, and reads the
        // single result as a Long.
        return (Long) getDbSqlSession().selectOne("selectModelGenerationPartCountByQueryCriteria", modelGenerationPartQuery);
    }

    @Override
    public void deletePartsByModelGenerationId(String modelGenerationId) {
        // The generation-id matcher makes the bulk delete also cover cached parts of that
        // generation.
        bulkDelete("deleteModelGenerationPartByModelGenerationId", modelGenerationPartByModelGenerationIdMatcher, modelGenerationId);
    }

    @Override
    public void deletePartsByPackageModelId(String packageModelId) {
        // Unlike the generation delete, this passes the entity class instead of a cache matcher,
        // so no cached parts are picked out by package model id here.
        getDbSqlSession().delete("bulkDeleteModelGenerationPartsByPackageModelId", packageModelId, getManagedEntityClass());

    }

    @Override
    public void deletePartsByWorkspaceId(String workspaceId) {
        // This has the same form as the package-model delete but is keyed by workspace id, again
        // without a matcher.
        getDbSqlSession().delete("bulkDeleteModelGenerationPartsByWorkspaceId", workspaceId, getManagedEntityClass());
    }

}
