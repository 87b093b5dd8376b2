/*
 * Creates, looks up and deletes workspace rows through named statements on the current
 * DbSqlSession. Lookups by tenant and key, by tenant alone, and deletion by tenant pass one of two
 * cache matchers, so workspaces already in the session cache are checked with the same parameter
 * the SQL gets. The lookup by several keys and the criteria queries read only the database.
 * Clearing a shared-workspace reference runs as an immediate update.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.management.WorkspaceQuery;
import com.jalvibex.design.engine.impl.management.WorkspaceQueryImpl;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.WorkspaceDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.WorkspaceByTenantIdAndWorkspaceKeyMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.WorkspaceByTenantIdMatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisWorkspaceDataManager extends AbstractDesignDataManager<WorkspaceEntity> implements WorkspaceDataManager {

    /**
     * Single-result matcher that receives the tenantId/workspaceKey map built in
     * findByTenantIdAndWorkspaceKey.
     */
    protected SingleCachedEntityMatcher<WorkspaceEntity> workspaceByTenantIdAndWorkspaceKey = new WorkspaceByTenantIdAndWorkspaceKeyMatcher();
    /**
     * Shared by findWorkspacesByTenantId and deleteByTenantId; both pass it a bare tenant id.
     */
    protected CachedEntityMatcher<WorkspaceEntity> workspaceByTenantId = new WorkspaceByTenantIdMatcher();

    public MybatisWorkspaceDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends WorkspaceEntity> getManagedEntityClass() {
        return WorkspaceEntityImpl.class;
    }

    @Override
    public WorkspaceEntity create() {
        return new WorkspaceEntityImpl();
    }

    @Override
    public WorkspaceEntity findByTenantIdAndWorkspaceKey(String tenantId, String workspaceKey) {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("tenantId", tenantId);
        // The map keys are the names the statement and the matcher read.
        parameter.put("workspaceKey", workspaceKey);
        // A cached match is returned before any select; true lets the database be queried when
        // none is cached.
        return getEntity("selectWorkspaceByTenantIdAndWorkspaceKey", parameter, workspaceByTenantIdAndWorkspaceKey, true);
    }

    @Override
    public List<WorkspaceEntity> findByTenantIdAndWorkspaceKeys(String tenantId, List<String> workspaceKeys) {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("tenantId", tenantId);
        parameter.put("workspaceKeys", workspaceKeys);
        // No matcher, so workspaces created in this session but not yet flushed are not found.
        return getList("selectWorkspacesByTenantIdAndWorkspaceKeys", parameter);
    }

    @Override
    public WorkspaceQuery createWorkspaceQuery() {
        return new WorkspaceQueryImpl(engineConfiguration.getCommandExecutor());
    }

    @Override
    public List<WorkspaceEntity> findWorkspacesByTenantId(String tenantId) {
        // The tenant matcher lets cached workspaces of this tenant join the database result.
        return getList("selectWorkspacesByTenantId", tenantId, workspaceByTenantId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Workspace> findWorkspacesByQueryCriteria(WorkspaceQuery query) {
        // Only a WorkspaceQueryImpl is accepted because of the cast; the entity class names the
        // row type.
        return getDbSqlSession().selectList("selectWorkspacesByQueryCriteria",
                (WorkspaceQueryImpl) query, getManagedEntityClass());
    }

    @Override
    public long findWorkspaceCountByQueryCriteria(WorkspaceQuery query) {
        return (Long) getDbSqlSession().selectOne("selectWorkspaceCountByQueryCriteria", query);
    }

    @Override
    public void deleteByTenantId(String tenantId) {
        // The matcher covers cached workspaces of the tenant that the bulk delete removes.
        bulkDelete("deleteWorkspacesByTenantId", workspaceByTenantId, tenantId);
    }

    @Override
    public void removeWorkspaceAsSharedWorkspace(String workspaceId) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("sharedWorkspaceId", workspaceId);
        // The update is sent to the database at once instead of waiting for the session flush.
        getDbSqlSession().directUpdate("removeWorkspaceAsSharedWorkspace", parameters);
    }
}
