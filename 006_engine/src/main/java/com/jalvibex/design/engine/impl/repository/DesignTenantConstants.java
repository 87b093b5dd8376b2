package com.jalvibex.design.engine.impl.repository;

/**
 * Holds the tenant id placed on models that should carry no tenant.
 */
public interface DesignTenantConstants {

    /**
     * The tenant id that is used when no tenant id should be set on a model.
     */
    String DEFAULT_TENANT_ID = "default";

}
