/*
 * Read-only view of a stored client registration: client credentials, authentication method,
 * scopes, issuer and token URIs, and the owning tenant.
 */
package com.jalvibex.design.engine.api.management;

/**
 * Contains the information about a client registration.
 */
public interface DesignClientRegistrationInfo {

    String getId();

    String getRegistrationKey();

    String getClientId();

    String getClientSecret();

    String getClientName();

    String getClientAuthenticationMethod();

    /**
     * Scopes come back as one String, not a collection.
     */
    String getScopes();

    String getIssuerUri();

    String getTokenUri();

    String getTenantId();
}
