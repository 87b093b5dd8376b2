/*
 * Maps an initial tenant id and a model to a deployment tenant id.
 */
package com.jalvibex.design.engine.api.runtime;

public interface DeploymentTenantProvider {

    String getDeploymentTenant(String initTenantId, Model model);

}
