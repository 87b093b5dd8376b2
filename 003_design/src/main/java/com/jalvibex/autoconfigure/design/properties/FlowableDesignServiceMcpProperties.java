/*
 * Binds flowable.design.service.mcp.discovery-enabled to one boolean that stays true unless
 * configuration sets it to false.
 */
package com.jalvibex.autoconfigure.design.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "flowable.design.service.mcp")
public class FlowableDesignServiceMcpProperties {

    protected boolean discoveryEnabled = true;

    public boolean isDiscoveryEnabled() {
        return discoveryEnabled;
    }

    public void setDiscoveryEnabled(boolean discoveryEnabled) {
        this.discoveryEnabled = discoveryEnabled;
    }
}
