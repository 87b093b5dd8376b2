/*
 * Stores and looks up deployment server info entities through named MyBatis statements on the
 * design-engine data manager base. Reads by scope id and scope type, and by query criteria, go
 * straight to the SQL session. The two deletes are bulk statements, each paired with a matcher
 * that selects cached entries by the same criteria: the tenant id, or the scope id and scope type
 * pair.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.DeploymentServerInfo;
import com.jalvibex.design.engine.api.management.DeploymentServerInfoQuery;
import com.jalvibex.design.engine.impl.management.DeploymentServerInfoQueryImpl;
import com.jalvibex.design.engine.impl.persistence.entity.DeploymentServerInfoEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DeploymentServerInfoEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.DeploymentServerInfoDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.DeploymentServerInfoByScopeIdAndScopeTypeMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.DeploymentServerInfoByTenantIdMatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisDeploymentServerInfoDataManager extends AbstractDesignDataManager<DeploymentServerInfoEntity> implements DeploymentServerInfoDataManager {
    
    /**
     * Tenant matcher for deleteByTenantId. The next field is the matcher paired with
     * deleteByScopeIdAndScopeType.
     */
    protected CachedEntityMatcher<DeploymentServerInfoEntity> deploymentServerInfoByTenantId = new DeploymentServerInfoByTenantIdMatcher();
    protected CachedEntityMatcher<DeploymentServerInfoEntity> deploymentServerInfoByScopeIdAndScopeType = new DeploymentServerInfoByScopeIdAndScopeTypeMatcher();
    
    public MybatisDeploymentServerInfoDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }
    
    @Override
    public Class<? extends DeploymentServerInfoEntity> getManagedEntityClass() {
        return DeploymentServerInfoEntityImpl.class;
    }

    @Override
    public DeploymentServerInfoEntity create() {
        return new DeploymentServerInfoEntityImpl();
    }

    @Override
    public List<DeploymentServerInfo> findByScopeIdAndScopeType(String scopeId, String scopeType) {
        // The select reads scopeId and scopeType from one map and returns a list, so more than one
        // entry can come back for a scope.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("scopeId", scopeId);
        parameters.put("scopeType", scopeType);
        return getDbSqlSession().selectList("selectDeploymentServerInfoByScopeIdAndScopeType", parameters);
    }

    @Override
    public DeploymentServerInfoQuery createDeploymentServerInfoQuery() {
        return new DeploymentServerInfoQueryImpl(engineConfiguration.getCommandExecutor());
    }

    @Override
    public List<DeploymentServerInfo> findDeploymentServerInfoByQueryCriteria(DeploymentServerInfoQuery query) {
        // Only a DeploymentServerInfoQueryImpl from createDeploymentServerInfoQuery passes this
        // cast.
        return getDbSqlSession().selectList("selectDeploymentServerInfoByQueryCriteria", (DeploymentServerInfoQueryImpl) query, getManagedEntityClass());
    }

    @Override
    public long findDeploymentServerInfoCountByQueryCriteria(DeploymentServerInfoQuery query) {
        // The count's single result is cast to Long and unboxed.
        return (Long) getDbSqlSession().selectOne("selectDeploymentServerInfoCountByQueryCriteria", query);
    }

    @Override
    public void deleteByScopeIdAndScopeType(String scopeId, String scopeType) {
        // The map is built with the same keys as in findByScopeIdAndScopeType and passed whole to
        // bulkDelete together with the scope matcher.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("scopeId", scopeId);
        parameters.put("scopeType", scopeType);
        bulkDelete("deleteDeploymentServerInfoByScopeIdAndScopeType", deploymentServerInfoByScopeIdAndScopeType, parameters);
    }

    @Override
    public void deleteByTenantId(String tenantId) {
        // Only the tenant id is passed, together with the tenant matcher.
        bulkDelete("deleteDeploymentServerInfoByTenantId", deploymentServerInfoByTenantId, tenantId);
    }
}
