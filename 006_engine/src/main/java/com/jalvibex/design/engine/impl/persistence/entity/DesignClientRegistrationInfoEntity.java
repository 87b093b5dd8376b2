/*
 * Extends the read-only DesignClientRegistrationInfo view with setters for each stored field,
 * letting persistence code build and change a client registration. The Entity parent brings the id
 * and state hooks, which DesignClientRegistrationInfoEntityImpl implements.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfo;

import org.flowable.common.engine.impl.persistence.entity.Entity;

/**
 * Writable OAuth2 client registration of a tenant.
 */
public interface DesignClientRegistrationInfoEntity extends Entity, DesignClientRegistrationInfo {

    void setRegistrationKey(String registrationKey);

    void setClientId(String clientId);

    void setClientSecret(String clientSecret);

    void setClientName(String clientName);

    void setClientAuthenticationMethod(String clientAuthenticationMethod);

    void setScopes(String scopes);

    void setIssuerUri(String issuerUri);

    void setTokenUri(String tokenUri);

    void setTenantId(String tenantId);
}
