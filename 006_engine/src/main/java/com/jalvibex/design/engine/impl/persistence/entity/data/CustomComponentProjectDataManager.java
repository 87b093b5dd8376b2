/*
 * Persistence contract for custom component projects, extending Flowable's DataManager. Projects
 * can be looked up by key within a tenant or searched through a query object whose criteria feed
 * both a count read and a list read, and one method deletes a tenant's projects.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProjectQuery;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentProjectEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface CustomComponentProjectDataManager extends DataManager<CustomComponentProjectEntity> {
    
    CustomComponentProjectQuery createCustomComponentProjectQuery();
    
    /**
     * The tenant is passed along with the key, so the lookup is scoped to one tenant rather than
     * to the key alone.
     */
    CustomComponentProjectEntity findCustomComponentProjectByKeyAndTenantId(String key, String tenantId);
    
    long findCustomComponentProjectsCountByQueryCriteria(CustomComponentProjectQuery customComponentProjectQuery);

    List<CustomComponentProject> findCustomComponentProjectsByQueryCriteria(CustomComponentProjectQuery customComponentProjectQuery);
    
    void deleteByTenantId(String tenantId);
}
