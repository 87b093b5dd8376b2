/*
 * Stores and looks up custom component entities through named MyBatis statements on the
 * design-engine data manager base. Lookup by key and project id goes through getEntity with a
 * single-entity matcher, so a component already in the session cache can be found. The list, count
 * and query-criteria reads go straight to the SQL session. Deletion by tenant is a bulk statement
 * given no cache matcher.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.customcomponent.CustomComponent;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentQuery;
import com.jalvibex.design.engine.impl.customcomponent.CustomComponentQueryImpl;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentEntity;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.CustomComponentDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.CustomComponentByKeyAndProjectIdMatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;

public class MybatisCustomComponentDataManager extends AbstractDesignDataManager<CustomComponentEntity> implements CustomComponentDataManager {
    
    /**
     * Finds the one cached component whose key and project id equal those of the lookup in
     * findCustomComponentByKeyAndProjectId.
     */
    protected SingleCachedEntityMatcher<CustomComponentEntity> customComponentByKeyAndProjectId = new CustomComponentByKeyAndProjectIdMatcher();

    public MybatisCustomComponentDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends CustomComponentEntityImpl> getManagedEntityClass() {
        return CustomComponentEntityImpl.class;
    }

    @Override
    public CustomComponentEntity create() {
        return new CustomComponentEntityImpl();
    }

    @Override
    public CustomComponentQuery createCustomComponentQuery() {
        return new CustomComponentQueryImpl(engineConfiguration.getCommandExecutor());
    }

    @Override
    public CustomComponentEntity findCustomComponentByKeyAndProjectId(String key, String projectId) {
        // The keys key and projectId carry the two arguments into getEntity for both the select
        // and the matcher.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("key", key);
        parameters.put("projectId", projectId);
        return getEntity("selectCustomComponentByKeyAndProjectId", parameters, customComponentByKeyAndProjectId, true);
    }

    @Override
    public List<CustomComponentEntity> findCustomComponentsByProjectIds(List<String> projectIds) {
        // The whole id list is the statement's single parameter, and no cache matcher takes part
        // in this read.
        return getDbSqlSession().selectList("selectCustomComponentsByProjectIds", projectIds);
    }

    @Override
    public long findCustomComponentsCountByQueryCriteria(CustomComponentQuery query) {
        return (Long) getDbSqlSession().selectOne("selectCustomComponentCountByQueryCriteria", query);
    }

    @Override
    public List<CustomComponent> findCustomComponentsByQueryCriteria(CustomComponentQuery query) {
        // Only the CustomComponentQueryImpl made by createCustomComponentQuery passes this cast.
        return getDbSqlSession().selectList("selectCustomComponentsByQueryCriteria", (CustomComponentQueryImpl) query, getManagedEntityClass());
    }

    @Override
    public void deleteByTenantId(String tenantId) {
        // Null is passed as the matcher. Unlike the project and deployment-server tenant deletes,
        // nothing is supplied here for matching cached components to the tenant.
        bulkDelete("deleteCustomComponentsByTenantId", null, tenantId);
    }

}
