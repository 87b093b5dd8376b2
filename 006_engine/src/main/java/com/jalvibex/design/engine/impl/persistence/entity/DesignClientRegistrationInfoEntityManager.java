/*
 * Declares client registration storage beyond the generic EntityManager operations. It adds
 * building a query, running it for a list or a count, and removing all registrations of one
 * tenant.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfo;
import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfoQuery;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

/**
 * OAuth2 client registrations of tenants.
 */
public interface DesignClientRegistrationInfoEntityManager extends EntityManager<DesignClientRegistrationInfoEntity> {

    DesignClientRegistrationInfoQuery createDesignClientRegistrationInfoQuery();

    /**
     * Returns matches for the query's criteria; the count method takes the same query type.
     */
    List<DesignClientRegistrationInfo> findDesignClientRegistrationInfoByQueryCriteria(DesignClientRegistrationInfoQuery query);

    long findDesignClientRegistrationInfoCountByQueryCriteria(DesignClientRegistrationInfoQuery query);

    void deleteByTenantId(String tenantId);
}
