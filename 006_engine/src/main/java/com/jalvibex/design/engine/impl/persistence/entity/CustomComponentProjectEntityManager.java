/*
 * Declares a key-and-tenant lookup, a count and list pair over one query, and a tenant-wide delete
 * for custom component projects. These sit on top of the generic EntityManager operations.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProjectQuery;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

/**
 * Custom component projects.
 */
public interface CustomComponentProjectEntityManager extends EntityManager<CustomComponentProjectEntity> {

    CustomComponentProjectQuery createCustomComponentProjectQuery();

    /**
     * A project is found by key together with tenant, so a key alone does not pick out one project
     * across tenants.
     */
    CustomComponentProjectEntity findCustomComponentProjectByKeyAndTenantId(String key, String tenantId);

    long findCustomComponentProjectsCountByQueryCriteria(CustomComponentProjectQuery customComponentProjectQuery);

    List<CustomComponentProject> findCustomComponentProjectsByQueryCriteria(CustomComponentProjectQuery customComponentProjectQuery);

    void deleteByTenantId(String tenantId);
}
