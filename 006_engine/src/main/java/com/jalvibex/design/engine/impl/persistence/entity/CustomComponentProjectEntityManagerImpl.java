/*
 * Holds no state beyond what AbstractEngineEntityManager keeps. Each method passes its arguments
 * unchanged to the CustomComponentProjectDataManager given at construction, and the inherited
 * insert, update, delete and findById go through the same data manager. Null results, empty lists
 * and errors therefore come from that data manager.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProjectQuery;
import com.jalvibex.design.engine.impl.persistence.entity.data.CustomComponentProjectDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

/**
 * Delegates to CustomComponentProjectDataManager.
 */
public class CustomComponentProjectEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, CustomComponentProjectEntity, CustomComponentProjectDataManager>
        implements CustomComponentProjectEntityManager {

    /**
     * Both arguments go to the superclass, which stores the dataManager field that each method
     * here calls.
     */
    public CustomComponentProjectEntityManagerImpl(DesignEngineConfiguration engineConfiguration, CustomComponentProjectDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    @Override
    public CustomComponentProjectQuery createCustomComponentProjectQuery() {
        return dataManager.createCustomComponentProjectQuery();
    }

    @Override
    public CustomComponentProjectEntity findCustomComponentProjectByKeyAndTenantId(String key, String tenantId) {
        return dataManager.findCustomComponentProjectByKeyAndTenantId(key, tenantId);
    }

    /**
     * The count and list methods take the same query object, so one set of criteria drives both.
     */
    @Override
    public long findCustomComponentProjectsCountByQueryCriteria(CustomComponentProjectQuery customComponentProjectQuery) {
        return dataManager.findCustomComponentProjectsCountByQueryCriteria(customComponentProjectQuery);
    }

    @Override
    public List<CustomComponentProject> findCustomComponentProjectsByQueryCriteria(CustomComponentProjectQuery customComponentProjectQuery) {
        return dataManager.findCustomComponentProjectsByQueryCriteria(customComponentProjectQuery);
    }

    /**
     * Bulk removal by tenant goes directly to the data manager rather than through the inherited
     * per-entity delete.
     */
    @Override
    public void deleteByTenantId(String tenantId) {
        dataManager.deleteByTenantId(tenantId);
    }
}
