/*
 * Builds tenant entities and tenant queries, and runs criteria queries and counts against the
 * tenant table through named statements on the current DbSqlSession. No cache matcher is used, so
 * both lookups read only the database.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.Tenant;
import com.jalvibex.design.engine.api.management.TenantQuery;
import com.jalvibex.design.engine.impl.management.TenantQueryImpl;
import com.jalvibex.design.engine.impl.persistence.entity.TenantEntity;
import com.jalvibex.design.engine.impl.persistence.entity.TenantEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.TenantDataManager;

import java.util.List;

public class MybatisTenantDataManager extends AbstractDesignDataManager<TenantEntity> implements TenantDataManager {

    public MybatisTenantDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends TenantEntity> getManagedEntityClass() {
        return TenantEntityImpl.class;
    }

    @Override
    public TenantEntity create() {
        return new TenantEntityImpl();
    }

    @Override
    public TenantQuery createTenantQuery() {
        // The query is executed later through the engine's command executor.
        return new TenantQueryImpl(engineConfiguration.getCommandExecutor());
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Tenant> findTenantsByQueryCriteria(TenantQuery tenantQuery) {
        // Only a TenantQueryImpl is accepted because of the cast; the entity class names the row
        // type for the session.
        return getDbSqlSession().selectList("selectTenantsByQueryCriteria",
                (TenantQueryImpl) tenantQuery, getManagedEntityClass());
    }

    @Override
    public long findTenantCountByQueryCriteria(TenantQuery tenantQuery) {
        // The count statement yields a Long, which is unboxed to the long return value.
        return (Long) getDbSqlSession().selectOne("selectTenantCountByQueryCriteria", tenantQuery);
    }
}
