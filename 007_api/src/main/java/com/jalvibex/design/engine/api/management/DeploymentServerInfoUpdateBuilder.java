/*
 * Changes an existing deployment server entry, chosen when createDeploymentServerInfoUpdateBuilder
 * receives its id.
 */
package com.jalvibex.design.engine.api.management;

/**
 * Builder for updating a deployment server information.
 */
public interface DeploymentServerInfoUpdateBuilder {

    DeploymentServerInfoUpdateBuilder name(String name);

    DeploymentServerInfoUpdateBuilder tenantId(String tenantId);

    DeploymentServerInfoUpdateBuilder deploymentTenantId(String deploymentTenantId);

    DeploymentServerInfoUpdateBuilder baseServerAddress(String baseServerAddress);

    DeploymentServerInfoUpdateBuilder authenticationType(String authenticationType);

    DeploymentServerInfoUpdateBuilder userInfo(String userInfo);

    DeploymentServerInfoUpdateBuilder secret(String secret);

    /**
     * There are no scope id or scope type setters, so an update cannot move an entry to another
     * scope.
     */
    DeploymentServerInfo save();
}
