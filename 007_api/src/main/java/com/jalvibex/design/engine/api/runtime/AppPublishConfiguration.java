package com.jalvibex.design.engine.api.runtime;

/**
 * Different implementations of the {@link AppPublishConfiguration} can be simultaneously defined.
 * <p>
 * With {@link AppPublisher#deploymentConfiguration(String)}, the key of a configuration selects which deployment configuration is used to publish an app. 
 */
public interface AppPublishConfiguration {

    String getKey();

    String getName();

    /**
     * Defaults to 0, so configurations that do not override it all share one order value.
     */
    default int getOrder() { return 0; }

    String getDeploymentApiUrl();
    String getUnDeploymentApiUrl();
}
