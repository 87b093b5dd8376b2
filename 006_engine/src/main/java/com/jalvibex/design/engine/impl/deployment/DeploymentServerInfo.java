/*
 * Holds the settings for one remote deployment target: a name, the URLs used for deploying and
 * undeploying, an optional tenant id, a hook that can alter outgoing HTTP requests, and an order
 * value. Instances are plain mutable beans. The static factories set the name, both URLs and the
 * tenant id, and leave the customizer null and the order at 0.
 */
package com.jalvibex.design.engine.impl.deployment;

import java.util.function.Function;

import org.flowable.http.common.api.HttpRequest;

public class DeploymentServerInfo {

    /**
     * createDefault names its targets with DEFAULT_NAME, not DEFAULT_KEY, so the two constants
     * hold different values.
     */
    public static String DEFAULT_KEY = "_default";
    public static String DEFAULT_NAME = "default";

    protected String name;

    protected String deploymentApiUrl;
    protected String unDeploymentApiUrl;

    protected String tenantId;

    /**
     * Takes the prepared request and returns the one to send, which may be the same object or a
     * replacement. It is null unless set explicitly, which includes every factory-made instance.
     */
    protected Function<HttpRequest, HttpRequest> requestCustomizer;

    //Order defaults to 0
    protected int order = 0;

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

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Function<HttpRequest, HttpRequest> getRequestCustomizer() {
        return requestCustomizer;
    }

    public void setRequestCustomizer(Function<HttpRequest, HttpRequest> requestCustomizer) {
        this.requestCustomizer = requestCustomizer;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public static DeploymentServerInfo createDefault(String deploymentApiUrl, String unDeploymentApiUrl) {
        // Example: createDefault(a, b) gives the name "default", deployment URL a, undeployment
        // URL b and a null tenant.
        return createDefault(deploymentApiUrl, unDeploymentApiUrl, null);
    }

    public static DeploymentServerInfo createDefault(String deploymentApiUrl, String unDeploymentApiUrl, String tenantId) {
        return create(DEFAULT_NAME, deploymentApiUrl, unDeploymentApiUrl, tenantId);
    }

    public static DeploymentServerInfo create(String name, String deploymentApiUrl, String unDeploymentApiUrl) {
        return create(name, deploymentApiUrl, unDeploymentApiUrl, null);
    }

    /**
     * Every other factory ends here; a null tenantId is stored as null.
     */
    public static DeploymentServerInfo create(String name, String deploymentApiUrl, String unDeploymentApiUrl, String tenantId) {
        DeploymentServerInfo info = new DeploymentServerInfo();
        info.setName(name);
        info.setDeploymentApiUrl(deploymentApiUrl);
        info.setUnDeploymentApiUrl(unDeploymentApiUrl);
        info.setTenantId(tenantId);
        return info;
    }
}
