/*
 * Declares tenant-scoped tag persistence: creating a query object, listing and counting by its
 * criteria, lookup by name within a tenant, a tenant's tags with their relation counts, and
 * deleting every tag of a tenant.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.ModelTagQuery;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

public interface ModelTagEntityManager extends EntityManager<ModelTagEntity> {

    ModelTagQuery createModelTagQuery();

    List<ModelTagEntity> findModelTagsByNameAndTenantId(String name, String tenantId);

    List<ModelTag> findModelTagsByQueryCriteria(ModelTagQuery query);

    long findModelTagCountByQueryCriteria(ModelTagQuery query);

    List<ModelTagEntity> findModelTagsByTenantIdWithRelationCount(String tenantId);

    void deleteByTenantId(String tenantId);
}
