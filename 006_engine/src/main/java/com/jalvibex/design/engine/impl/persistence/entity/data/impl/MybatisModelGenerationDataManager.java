/*
 * Persists model generation entities through named MyBatis statements. Queries built by
 * createModelGenerationQuery are later handed back to the list and count methods. The two delete
 * methods pass a matcher so that bulk deletes also cover generations already in the session cache.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.generation.ModelGeneration;
import com.jalvibex.design.engine.api.generation.ModelGenerationQuery;
import com.jalvibex.design.engine.impl.generation.ModelGenerationQueryImpl;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelGenerationDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.GenerationByPackageModelIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.GenerationByWorkspaceIdMatcher;

import java.util.List;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisModelGenerationDataManager extends AbstractDesignDataManager<ModelGenerationEntity> implements ModelGenerationDataManager {

    protected CachedEntityMatcher<ModelGenerationEntity> generationByPackageModelId = new GenerationByPackageModelIdMatcher();
    protected CachedEntityMatcher<ModelGenerationEntity> generationByWorkspaceId = new GenerationByWorkspaceIdMatcher();

    public MybatisModelGenerationDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends ModelGenerationEntity> getManagedEntityClass() {
        return ModelGenerationEntityImpl.class;
    }

    @Override
    public ModelGenerationEntity create() {
        return new ModelGenerationEntityImpl();
    }

    @Override
    public ModelGenerationQuery createModelGenerationQuery() {
        return new ModelGenerationQueryImpl(engineConfiguration.getCommandExecutor());
    }

    @Override
    public List<ModelGeneration> findModelGenerationByQueryCriteria(ModelGenerationQuery modelGenerationQuery) {
        // The cast expects a query built by createModelGenerationQuery; any other
        // ModelGenerationQuery implementation fails with a ClassCastException.
        return getDbSqlSession().selectList("selectModelGenerationByQueryCriteria",
                (ModelGenerationQueryImpl) modelGenerationQuery,
                getManagedEntityClass());
    }

    @Override
    public long findModelGenerationCountByQueryCriteria(ModelGenerationQuery modelGenerationQuery) {
        // The count uses the same criteria object as the list method, and the statement's single
        // result is read as a Long.
        return (Long) getDbSqlSession().selectOne("selectModelGenerationCountByQueryCriteria", modelGenerationQuery);
    }

    @Override
    public void deleteModelGenerationsByPackageModelId(String packageModelId) {
        // The package-model matcher lets the bulk delete reach cached generations with that
        // package model id as well as stored rows.
        bulkDelete("deleteModelGenerationsByPackageModelId", generationByPackageModelId, packageModelId);
    }

    @Override
    public void deleteModelGenerationsByWorkspaceId(String workspaceId) {
        // This works like the package-model delete but is keyed by workspace id and uses its own
        // matcher.
        bulkDelete("deleteModelGenerationsByWorkspaceId", generationByWorkspaceId, workspaceId);
    }
}
