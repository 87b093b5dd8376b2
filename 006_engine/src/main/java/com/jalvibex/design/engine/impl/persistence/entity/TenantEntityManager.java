/*
 * Declares the tenant persistence operations beyond the generic entity manager: creating a tenant
 * query, listing the tenants that match it and counting them.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.management.Tenant;
import com.jalvibex.design.engine.api.management.TenantQuery;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

public interface TenantEntityManager extends EntityManager<TenantEntity> {

    TenantQuery createTenantQuery();

    List<Tenant> findTenantsByQueryCriteria(TenantQuery query);

    long findTenantCountByQueryCriteria(TenantQuery query);

}
