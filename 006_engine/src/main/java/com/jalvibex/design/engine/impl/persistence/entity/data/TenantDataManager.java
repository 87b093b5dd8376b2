/*
 * Declares storage operations for TenantEntity on top of Flowable's DataManager. It adds criteria
 * reads only: createTenantQuery builds the TenantQuery that the list and count methods both take.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.management.Tenant;
import com.jalvibex.design.engine.api.management.TenantQuery;
import com.jalvibex.design.engine.impl.persistence.entity.TenantEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface TenantDataManager extends DataManager<TenantEntity> {

    TenantQuery createTenantQuery();
    
    List<Tenant> findTenantsByQueryCriteria(TenantQuery tenantQuery);

    long findTenantCountByQueryCriteria(TenantQuery tenantQuery);
    
}
