/*
 * Stores and queries model tags by name and tenant, by tenant with relation counts, or through a
 * query object, and deletes tags by tenant. The finders call named MyBatis statements through
 * inherited helpers that also consult cached tag entities through the matcher paired with each
 * lookup. Query objects are built with the engine's command executor and passed unchanged to the
 * criteria statements.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.ModelTagQuery;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.ModelTagDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelTagByNameAndTenantIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelTagByTenantIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ModelTagByTenantIdWithRelationCountMatcher;
import com.jalvibex.design.engine.impl.runtime.ModelTagQueryImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisModelTagDataManager extends AbstractDesignDataManager<ModelTagEntity> implements ModelTagDataManager {

    /**
     * One matcher per lookup or delete key: tenant id with relation count, tenant id alone, and
     * name with tenant id.
     */
    protected CachedEntityMatcher<ModelTagEntity> modelTagByTenantIdWithRelationCount = new ModelTagByTenantIdWithRelationCountMatcher();
    protected CachedEntityMatcher<ModelTagEntity> modelTagByTenantId = new ModelTagByTenantIdMatcher();
    protected CachedEntityMatcher<ModelTagEntity> modelTagByNameAndTenantId = new ModelTagByNameAndTenantIdMatcher();

    public MybatisModelTagDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }
    
    @Override
    public Class<? extends ModelTagEntity> getManagedEntityClass() {
        return ModelTagEntityImpl.class;
    }
    
    @Override
    public ModelTagEntity create() {
        return new ModelTagEntityImpl();
    }
    
    @Override
    public ModelTagQuery createModelTaqQuery() {
        // Each call returns a new query bound to the command executor.
        return new ModelTagQueryImpl(engineConfiguration.getCommandExecutor());
    }
    
    @Override
    public List<ModelTagEntity> findModelTagsByNameAndTenantId(String name, String tenantId) {
        // Both values go into one map so that the statement and the name-and-tenant matcher
        // receive them together.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("name", name);
        parameters.put("tenantId", tenantId);
        // The true flag asks getList to check the session cache too, so tags created in this
        // session with this name and tenant are included.
        return getList("selectModelTagsByNameAndTenantId", parameters, modelTagByNameAndTenantId, true);
    }

    @Override
    public List<ModelTag> findModelTagsByQueryCriteria(ModelTagQuery query) {
        // The cast limits accepted queries to ModelTagQueryImpl; any other implementation fails
        // with ClassCastException.
        return getDbSqlSession().selectList("selectModelTagsByQueryCriteria", (ModelTagQueryImpl) query, getManagedEntityClass());
    }

    @Override
    public long findModelTagCountByQueryCriteria(ModelTagQuery query) {
        return (Long) getDbSqlSession().selectOne("selectModelTagCountByQueryCriteria", query);
    }

    @Override
    public List<ModelTagEntity> findModelTagsByTenantIdWithRelationCount(String tenantId) {
        // Unlike the name lookup, this uses the getList form that takes no cache flag.
        return getList("selectModelTagsByTenantIdWithRelationCount", tenantId, modelTagByTenantIdWithRelationCount);
    }
    
    @Override
    public void deleteByTenantId(String tenantId) {
        // bulkDelete removes the tenant's tags with one statement and uses the tenant matcher for
        // the cached tags.
        bulkDelete("deleteModelTagsByTenantId", modelTagByTenantId, tenantId);
    }

}
