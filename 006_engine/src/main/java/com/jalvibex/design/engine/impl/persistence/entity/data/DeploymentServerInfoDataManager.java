/*
 * Persistence contract for deployment server info records, each tied to a scope given as an id
 * plus a scope type. Records can be read or deleted by that pair, searched through a query object
 * that backs both list and count reads, or removed per tenant.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.management.DeploymentServerInfo;
import com.jalvibex.design.engine.api.management.DeploymentServerInfoQuery;
import com.jalvibex.design.engine.impl.persistence.entity.DeploymentServerInfoEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface DeploymentServerInfoDataManager extends DataManager<DeploymentServerInfoEntity> {
    
    /**
     * Returns API-level DeploymentServerInfo values rather than entities, matching the return type
     * of the query-based list read.
     */
    List<DeploymentServerInfo> findByScopeIdAndScopeType(String scopeIdentifier, String scopeType);

    DeploymentServerInfoQuery createDeploymentServerInfoQuery();

    List<DeploymentServerInfo> findDeploymentServerInfoByQueryCriteria(DeploymentServerInfoQuery query);

    long findDeploymentServerInfoCountByQueryCriteria(DeploymentServerInfoQuery query);

    void deleteByTenantId(String tenantId);
    
    void deleteByScopeIdAndScopeType(String scopeId, String scopeType);

}
