/*
 * Persistence contract for custom component entities, built on Flowable's generic DataManager.
 * Components are found by key within one project or in bulk for several projects. A query object's
 * criteria drive both a count read and a list read, and one method removes a tenant's components.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.customcomponent.CustomComponent;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentQuery;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface CustomComponentDataManager extends DataManager<CustomComponentEntity> {
    
    CustomComponentQuery createCustomComponentQuery();
    
    CustomComponentEntity findCustomComponentByKeyAndProjectId(String key, String projectId);
    
    List<CustomComponentEntity> findCustomComponentsByProjectIds(List<String> projectIds);
    
    long findCustomComponentsCountByQueryCriteria(CustomComponentQuery customComponentQuery);

    /**
     * Returns API-level CustomComponent values, while the key and project lookups above return
     * entities.
     */
    List<CustomComponent> findCustomComponentsByQueryCriteria(CustomComponentQuery customComponentQuery);
    
    void deleteByTenantId(String tenantId);
}
