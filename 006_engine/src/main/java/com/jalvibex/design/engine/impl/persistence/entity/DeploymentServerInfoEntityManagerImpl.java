/*
 * Every method forwards its arguments unchanged to the data manager held by the
 * AbstractEngineEntityManager base, and that base also supplies the generic insert, update, delete
 * and find-by-id operations. This class filters and transforms no result, so null and empty
 * handling is whatever the data manager does.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.DeploymentServerInfo;
import com.jalvibex.design.engine.api.management.DeploymentServerInfoQuery;
import com.jalvibex.design.engine.impl.persistence.entity.data.DeploymentServerInfoDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

/**
 * Delegates to DeploymentServerInfoDataManager.
 */
public class DeploymentServerInfoEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, DeploymentServerInfoEntity, DeploymentServerInfoDataManager>
        implements DeploymentServerInfoEntityManager {

    public DeploymentServerInfoEntityManagerImpl(DesignEngineConfiguration engineConfiguration, DeploymentServerInfoDataManager dataManager) {
        // The base class keeps both arguments, and the inherited dataManager field that every
        // method below reads is set here.
        super(engineConfiguration, dataManager);
    }

    @Override
    public List<DeploymentServerInfo> findByScopeIdAndScopeType(String scopeIdentifier, String scopeType) {
        return dataManager.findByScopeIdAndScopeType(scopeIdentifier, scopeType);
    }

    @Override
    public DeploymentServerInfoQuery createDeploymentServerInfoQuery() {
        return dataManager.createDeploymentServerInfoQuery();
    }

    @Override
    public List<DeploymentServerInfo> findDeploymentServerInfoByQueryCriteria(DeploymentServerInfoQuery query) {
        return dataManager.findDeploymentServerInfoByQueryCriteria(query);
    }

    @Override
    public long findDeploymentServerInfoCountByQueryCriteria(DeploymentServerInfoQuery query) {
        return dataManager.findDeploymentServerInfoCountByQueryCriteria(query);
    }

    @Override
    public void deleteByTenantId(String tenantId) {
        dataManager.deleteByTenantId(tenantId);
    }

    @Override
    public void deleteByScopeIdAndScopeType(String scopeId, String scopeType) {
        dataManager.deleteByScopeIdAndScopeType(scopeId, scopeType);
    }
}
