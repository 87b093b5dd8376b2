package com.jalvibex.design.engine.api.management;

/**
 * Holds the information about a deployment server for a scope.
 */
public interface DeploymentServerInfo {

    String getId();

    String getScopeId();

    String getScopeType();

    String getName();

    String getTenantId();

    /**
     * The deployment tenant id is kept apart from the tenant id, so the two may differ.
     */
    String getDeploymentTenantId();

    String getBaseServerAddress();

    String getAuthenticationType();

    String getUserInfo();

    String getSecret();
}
