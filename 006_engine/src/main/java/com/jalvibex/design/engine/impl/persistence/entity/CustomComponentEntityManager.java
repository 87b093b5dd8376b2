/*
 * Declares the key and project lookups, a count and list pair over one query, and a tenant-wide
 * delete for custom components. These sit on top of the generic EntityManager operations such as
 * insert and delete by id.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.customcomponent.CustomComponent;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentQuery;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

/**
 * Custom components of projects.
 */
public interface CustomComponentEntityManager extends EntityManager<CustomComponentEntity> {

    CustomComponentQuery createCustomComponentQuery();

    /**
     * Finds a single component by the key and project pair rather than by key alone.
     */
    CustomComponentEntity findCustomComponentByKeyAndProjectId(String key, String projectId);

    List<CustomComponentEntity> findCustomComponentsByProjectIds(List<String> projectIds);

    long findCustomComponentsCountByQueryCriteria(CustomComponentQuery customComponentQuery);

    List<CustomComponent> findCustomComponentsByQueryCriteria(CustomComponentQuery customComponentQuery);

    void deleteByTenantId(String tenantId);
}
