/*
 * Collects the fields of a new deployment server entry through chained setters, each returning the
 * builder, and save() ends the chain with the resulting DeploymentServerInfo.
 */
package com.jalvibex.design.engine.api.management;

/**
 * Builder for a deployment server information.
 */
public interface DeploymentServerInfoBuilder {

    DeploymentServerInfoBuilder scopeId(String scopeId);

    DeploymentServerInfoBuilder scopeType(String scopeType);

    DeploymentServerInfoBuilder name(String name);

    DeploymentServerInfoBuilder tenantId(String tenantId);

    DeploymentServerInfoBuilder deploymentTenantId(String deploymentTenantId);

    DeploymentServerInfoBuilder baseServerAddress(String baseServerAddress);

    DeploymentServerInfoBuilder authenticationType(String authenticationType);

    DeploymentServerInfoBuilder userInfo(String userInfo);

    DeploymentServerInfoBuilder secret(String secret);

    /**
     * The builder has no id setter, so the entry's id is not chosen by the caller.
     */
    DeploymentServerInfo save();
}
