/*
 * Changes an existing client registration, chosen when
 * createDesignClientRegistrationInfoUpdateBuilder receives its id.
 */
package com.jalvibex.design.engine.api.management;

/**
 * Builder for updating a design client registration information entry.
 */
public interface DesignClientRegistrationInfoUpdateBuilder {

    /**
     * Every field the create builder sets can be changed here, registration key and tenant id
     * included.
     */
    DesignClientRegistrationInfoUpdateBuilder registrationKey(String registrationKey);

    DesignClientRegistrationInfoUpdateBuilder clientId(String clientId);

    DesignClientRegistrationInfoUpdateBuilder clientSecret(String clientSecret);

    DesignClientRegistrationInfoUpdateBuilder clientName(String clientName);

    DesignClientRegistrationInfoUpdateBuilder clientAuthenticationMethod(String clientAuthenticationMethod);

    DesignClientRegistrationInfoUpdateBuilder scopes(String scopes);

    DesignClientRegistrationInfoUpdateBuilder issuerUri(String issuerUri);

    DesignClientRegistrationInfoUpdateBuilder tokenUri(String tokenUri);

    DesignClientRegistrationInfoUpdateBuilder tenantId(String tenantId);

    /**
     * Ends the chain and returns the changed registration.
     */
    DesignClientRegistrationInfo save();
}
