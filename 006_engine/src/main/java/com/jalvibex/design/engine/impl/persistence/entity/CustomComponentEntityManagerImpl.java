/*
 * Adds no logic of its own: each method forwards its arguments unchanged to the
 * CustomComponentDataManager given at construction. The inherited AbstractEngineEntityManager uses
 * the same data manager for insert, update, delete and findById. Results, null handling and errors
 * therefore come straight from that data manager.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.customcomponent.CustomComponent;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentQuery;
import com.jalvibex.design.engine.impl.persistence.entity.data.CustomComponentDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

/**
 * Delegates to CustomComponentDataManager.
 */
public class CustomComponentEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, CustomComponentEntity, CustomComponentDataManager>
        implements CustomComponentEntityManager {

    /**
     * Both arguments go to the superclass, which keeps the dataManager field that each method here
     * calls.
     */
    public CustomComponentEntityManagerImpl(DesignEngineConfiguration engineConfiguration, CustomComponentDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    @Override
    public CustomComponentQuery createCustomComponentQuery() {
        return dataManager.createCustomComponentQuery();
    }

    @Override
    public CustomComponentEntity findCustomComponentByKeyAndProjectId(String key, String projectId) {
        return dataManager.findCustomComponentByKeyAndProjectId(key, projectId);
    }

    @Override
    public List<CustomComponentEntity> findCustomComponentsByProjectIds(List<String> projectIds) {
        return dataManager.findCustomComponentsByProjectIds(projectIds);
    }

    /**
     * The count and list methods take the same query object, so one set of criteria drives both.
     */
    @Override
    public long findCustomComponentsCountByQueryCriteria(CustomComponentQuery customComponentQuery) {
        return dataManager.findCustomComponentsCountByQueryCriteria(customComponentQuery);
    }

    @Override
    public List<CustomComponent> findCustomComponentsByQueryCriteria(CustomComponentQuery customComponentQuery) {
        return dataManager.findCustomComponentsByQueryCriteria(customComponentQuery);
    }

    /**
     * Bulk removal by tenant goes straight to the data manager and does not use the inherited
     * per-entity delete.
     */
    @Override
    public void deleteByTenantId(String tenantId) {
        dataManager.deleteByTenantId(tenantId);
    }
}
