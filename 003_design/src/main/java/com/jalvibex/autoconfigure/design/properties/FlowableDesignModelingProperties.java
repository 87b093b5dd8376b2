/*
 * Binds flowable.design.modeling.identity-service-type to one string that defaults to "default". A
 * blank or null value from configuration is stored as given.
 */
package com.jalvibex.autoconfigure.design.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "flowable.design.modeling")
public class FlowableDesignModelingProperties {

    protected String identityServiceType = "default";

    public String getIdentityServiceType() {
        return identityServiceType;
    }

    public void setIdentityServiceType(String identityServiceType) {
        this.identityServiceType = identityServiceType;
    }

}
