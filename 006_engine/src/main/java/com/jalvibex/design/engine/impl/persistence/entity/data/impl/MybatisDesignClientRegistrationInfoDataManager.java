/*
 * Persists design client registration info entities and reads them either by tenant id or by the
 * criteria held in a query object. Queries come from createDesignClientRegistrationInfoQuery and
 * go back to the list and count methods, which run separate named statements with the same
 * criteria. Deleting by tenant is a bulk statement paired with a tenant cache matcher, so it takes
 * the same path as the tenant lookup but in the delete direction.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfo;
import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfoQuery;
import com.jalvibex.design.engine.impl.management.DesignClientRegistrationInfoQueryImpl;
import com.jalvibex.design.engine.impl.persistence.entity.DesignClientRegistrationInfoEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignClientRegistrationInfoEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignClientRegistrationInfoDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.ClientRegistrationInfoByTenantIdMatcher;

import java.util.List;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisDesignClientRegistrationInfoDataManager extends AbstractDesignDataManager<DesignClientRegistrationInfoEntity>
        implements DesignClientRegistrationInfoDataManager {

    /**
     * The only matcher here, used solely by deleteByTenantId; the tenant lookup above does not
     * pass it.
     */
    protected CachedEntityMatcher<DesignClientRegistrationInfoEntity> clientRegistrationInfoByTenantId = new ClientRegistrationInfoByTenantIdMatcher();

    public MybatisDesignClientRegistrationInfoDataManager(DesignEngineConfiguration design) {
        super(design);
    }

    @Override
    public Class<? extends DesignClientRegistrationInfoEntity> getManagedEntityClass() {
        // Passed as the row type for the criteria search.
        return DesignClientRegistrationInfoEntityImpl.class;
    }

    @Override
    public DesignClientRegistrationInfoEntity create() {
        // Returns a fresh, unsaved instance.
        return new DesignClientRegistrationInfoEntityImpl();
    }

    @Override
    public List<DesignClientRegistrationInfo> findByTenantId(String tenantId) {
        // The tenant id is the whole statement parameter, and no entity class is passed, so the
        // statement's own mapping decides the row type.
        return getDbSqlSession().selectList("selectDesignClientRegistrationInfoByTenantId", tenantId);
    }

    @Override
    public DesignClientRegistrationInfoQuery createDesignClientRegistrationInfoQuery() {
        // The query is created with the engine's command executor and is not run here.
        return new DesignClientRegistrationInfoQueryImpl(engineConfiguration.getCommandExecutor());
    }

    @Override
    public List<DesignClientRegistrationInfo> findDesignClientRegistrationInfoByQueryCriteria(DesignClientRegistrationInfoQuery query) {
        // The cast means only DesignClientRegistrationInfoQueryImpl works here, which is what the
        // factory method above creates.
        return getDbSqlSession().selectList("selectDesignClientRegistrationInfoByQueryCriteria",
                (DesignClientRegistrationInfoQueryImpl) query, getManagedEntityClass());
    }

    @Override
    public long findDesignClientRegistrationInfoCountByQueryCriteria(DesignClientRegistrationInfoQuery query) {
        // The query goes to the count statement uncast; its single Long result is unboxed into the
        // return value.
        return (Long) getDbSqlSession().selectOne("selectDesignClientRegistrationInfoCountByQueryCriteria", query);
    }

    @Override
    public void deleteByTenantId(String tenantId) {
        // Deletes through a statement keyed on the tenant id, with the tenant matcher given the
        // same id.
        bulkDelete("deleteDesignClientRegistrationInfoByTenantId", clientRegistrationInfoByTenantId, tenantId);
    }

}
