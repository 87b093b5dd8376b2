/*
 * Response body for one publish target, holding its key and name plus a deployment URL and an
 * undeployment URL.
 */
package com.jalvibex.design.rest.service.api.model;

/**
 * A deployment target an app can be published to.
 */
public class AppPublishConfigurationResponse {

    protected String key;
    protected String name;
    /**
     * Both URLs are stored as plain strings, exactly as given, with no parsing or format check.
     */
    protected String deploymentApiUrl;
    protected String unDeploymentApiUrl;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeploymentApiUrl() {
        return deploymentApiUrl;
    }

    public void setDeploymentApiUrl(String deploymentApiUrl) {
        this.deploymentApiUrl = deploymentApiUrl;
    }

    public String getUnDeploymentApiUrl() {
        return unDeploymentApiUrl;
    }

    public void setUnDeploymentApiUrl(String unDeploymentApiUrl) {
        this.unDeploymentApiUrl = unDeploymentApiUrl;
    }
}
