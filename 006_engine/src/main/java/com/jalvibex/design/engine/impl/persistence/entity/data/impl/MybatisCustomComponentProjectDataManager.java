/*
 * Stores and looks up custom component projects through named MyBatis statements on the
 * design-engine data manager base. A project is found by key and tenant id through getEntity with
 * a single-entity matcher, so one already in the session cache can be found. Counts and
 * query-criteria lists go straight to the SQL session. Deleting a tenant's projects is a bulk
 * statement paired with a tenant matcher for cached projects.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProjectQuery;
import com.jalvibex.design.engine.impl.customcomponent.CustomComponentProjectQueryImpl;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentProjectEntity;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentProjectEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.CustomComponentProjectDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.CustomComponentProjectByKeyAndTenantIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.CustomComponentProjectByTenantIdMatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisCustomComponentProjectDataManager extends AbstractDesignDataManager<CustomComponentProjectEntity> implements CustomComponentProjectDataManager {
    
    /**
     * Finds the one cached project whose key and tenant id match, for
     * findCustomComponentProjectByKeyAndTenantId.
     */
    protected SingleCachedEntityMatcher<CustomComponentProjectEntity> customComponentProjectByKeyAndTenantId = new CustomComponentProjectByKeyAndTenantIdMatcher();

    /**
     * Tenant matcher that is handed to bulkDelete in deleteByTenantId.
     */
    protected CachedEntityMatcher<CustomComponentProjectEntity> customComponentProject = new CustomComponentProjectByTenantIdMatcher();
    
    public MybatisCustomComponentProjectDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends CustomComponentProjectEntityImpl> getManagedEntityClass() {
        return CustomComponentProjectEntityImpl.class;
    }

    @Override
    public CustomComponentProjectEntity create() {
        return new CustomComponentProjectEntityImpl();
    }

    @Override
    public CustomComponentProjectQuery createCustomComponentProjectQuery() {
        return new CustomComponentProjectQueryImpl(engineConfiguration.getCommandExecutor());
    }

    @Override
    public CustomComponentProjectEntity findCustomComponentProjectByKeyAndTenantId(String key, String tenantId) {
        // The two arguments go in under key and tenantId. The map serves as the parameter passed
        // to getEntity with the matcher.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("key", key);
        parameters.put("tenantId", tenantId);
        return getEntity("selectCustomComponentProjectByKeyAndTenantId", parameters, customComponentProjectByKeyAndTenantId, true);
    }

    @Override
    public long findCustomComponentProjectsCountByQueryCriteria(CustomComponentProjectQuery query) {
        // The single result of selectOne is cast to Long and unboxed.
        return (Long) getDbSqlSession().selectOne("selectCustomComponentProjectCountByQueryCriteria", query);
    }

    @Override
    public List<CustomComponentProject> findCustomComponentProjectsByQueryCriteria(CustomComponentProjectQuery query) {
        // Only a CustomComponentProjectQueryImpl, as made by createCustomComponentProjectQuery,
        // survives this cast.
        return getDbSqlSession().selectList("selectCustomComponentProjectsByQueryCriteria", (CustomComponentProjectQueryImpl) query, getManagedEntityClass());
    }

    @Override
    public void deleteByTenantId(String tenantId) {
        // The tenant id is passed as the statement parameter alongside the tenant matcher.
        bulkDelete("deleteCustomComponentProjectsByTenantId", customComponentProject, tenantId);
    }

}
