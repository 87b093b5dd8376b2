/*
 * Collects the fields of a new client registration through chained setters and produces the
 * registration on save().
 */
package com.jalvibex.design.engine.api.management;

/**
 * Builder for creating an {@link DesignClientRegistrationInfo}
 */
public interface DesignClientRegistrationInfoBuilder {

    DesignClientRegistrationInfoBuilder registrationKey(String registrationKey);

    DesignClientRegistrationInfoBuilder clientId(String clientId);

    DesignClientRegistrationInfoBuilder clientSecret(String clientSecret);

    DesignClientRegistrationInfoBuilder clientName(String clientName);

    DesignClientRegistrationInfoBuilder clientAuthenticationMethod(String clientAuthenticationMethod);

    /**
     * Takes all scopes as a single String, matching the one-String getter on
     * DesignClientRegistrationInfo.
     */
    DesignClientRegistrationInfoBuilder scopes(String scopes);

    DesignClientRegistrationInfoBuilder issuerUri(String issuerUri);

    DesignClientRegistrationInfoBuilder tokenUri(String tokenUri);

    DesignClientRegistrationInfoBuilder tenantId(String tenantId);

    /**
     * The builder has no id setter; the id comes back on the returned registration.
     */
    DesignClientRegistrationInfo save();
}
