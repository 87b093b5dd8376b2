package com.jalvibex.autoconfigure.design.idm;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Microsoft Graph client under flowable.design.idm.microsoft-graph.client: the API base URL and
 * the OAuth2 client registration whose token the Graph calls carry.
 */
@ConfigurationProperties(prefix = "flowable.design.idm.microsoft-graph.client")
public class DesignGraphClientProperties {

    private String baseUrl = "https://graph.microsoft.com/v1.0";

    private String registrationId;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }
}
