package com.jalvibex.design.engine.api.runtime;

/**
 * Provides queries for the users and groups known to the modeling tools, per tenant.
 */
public interface ModelingIdentityService {
    
    /**
     * Queries are scoped to the given tenant, so create one per tenant.
     */
    ModelingUserQuery createModelingUserQuery(String tenantId);

    ModelingGroupQuery createModelingGroupQuery(String tenantId);
}
