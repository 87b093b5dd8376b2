/*
 * Holds the base URLs of five remote APIs as plain settable properties. Each determine method
 * reads one URL and fails through Spring's Assert with an IllegalArgumentException when the value
 * is null, empty or only whitespace. Otherwise it returns the value with a trailing slash, so
 * callers can append relative paths directly.
 */
package com.jalvibex.design.engine;

import org.springframework.util.Assert;

public class DesignRemoteWorkProperties {

    protected String baseIdmApiUrl;
    protected String basePlatformApiUrl;
    protected String baseTutorialApiUrl;
    protected String baseServiceRegistryApiUrl;
    protected String baseAgentApiUrl;

    public String getBaseIdmApiUrl() {
        return baseIdmApiUrl;
    }

    public void setBaseIdmApiUrl(String baseIdmApiUrl) {
        this.baseIdmApiUrl = baseIdmApiUrl;
    }

    public String getBasePlatformApiUrl() {
        return basePlatformApiUrl;
    }

    public void setBasePlatformApiUrl(String basePlatformApiUrl) {
        this.basePlatformApiUrl = basePlatformApiUrl;
    }

    public String getBaseTutorialApiUrl() {
        return baseTutorialApiUrl;
    }

    public void setBaseTutorialApiUrl(String baseTutorialApiUrl) {
        this.baseTutorialApiUrl = baseTutorialApiUrl;
    }

    public String getBaseServiceRegistryApiUrl() {
        return baseServiceRegistryApiUrl;
    }

    public void setBaseServiceRegistryApiUrl(String baseServiceRegistryApiUrl) {
        this.baseServiceRegistryApiUrl = baseServiceRegistryApiUrl;
    }

    public String getBaseAgentApiUrl() {
        return baseAgentApiUrl;
    }

    public void setBaseAgentApiUrl(String baseAgentApiUrl) {
        this.baseAgentApiUrl = baseAgentApiUrl;
    }

    public String determineBaseIdmApiUrl() {
        String idmAppUrl = getBaseIdmApiUrl();
        // The message names which URL is missing, so a configuration error points to the unset
        // property.
        Assert.hasText(idmAppUrl, "base idm api url must be set");
        // Example: "base/idm" is returned as "base/idm/", while "base/idm/" comes back unchanged.
        // The stored field itself is never modified; only the returned string gets the slash.
        if (!idmAppUrl.endsWith("/")) {
            idmAppUrl += "/";
        }

        return idmAppUrl;
    }

    /**
     * Uses the same check and slash handling for the platform URL, so an unset value throws here
     * rather than when a request is later built from it.
     */
    public String determineBasePlatformUrl() {
        String platformApiUrl = getBasePlatformApiUrl();
        Assert.hasText(platformApiUrl, "base platform api url must be set");
        if (!platformApiUrl.endsWith("/")) {
            platformApiUrl += "/";
        }

        return platformApiUrl;
    }

    /**
     * Uses the same validation and normalisation for the tutorial URL.
     */
    public String determineBaseTutorialUrl() {
        String tutrialApiUrl = getBaseTutorialApiUrl();
        Assert.hasText(tutrialApiUrl, "base tutorial api url must be set");
        if (!tutrialApiUrl.endsWith("/")) {
            tutrialApiUrl += "/";
        }

        return tutrialApiUrl;
    }

    /**
     * Uses the same validation and normalisation for the service registry URL.
     */
    public String determineBaseServiceRegistryUrl() {
        String serviceRegistryApiUrl = getBaseServiceRegistryApiUrl();
        Assert.hasText(serviceRegistryApiUrl, "base service registry api url must be set");
        if (!serviceRegistryApiUrl.endsWith("/")) {
            serviceRegistryApiUrl += "/";
        }

        return serviceRegistryApiUrl;
    }

    /**
     * Uses the same validation and normalisation for the agent URL; a value such as "agents" comes
     * back as "agents/".
     */
    public String determineBaseAgentUrl() {
        String agentApiUrl = getBaseAgentApiUrl();
        Assert.hasText(agentApiUrl, "base agent api url must be set");
        if (!agentApiUrl.endsWith("/")) {
            agentApiUrl += "/";
        }

        return agentApiUrl;
    }

}
