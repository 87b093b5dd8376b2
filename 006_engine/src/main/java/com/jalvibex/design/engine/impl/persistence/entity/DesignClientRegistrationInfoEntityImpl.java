/*
 * Stores one client registration as plain String fields with direct setters and getters, and
 * exposes them as a map for change detection. Nothing is validated or parsed here. scopes stays a
 * single String as given, and the client secret is kept and persisted exactly as set. No revision
 * is tracked, because the base class is AbstractEntityNoRevision.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * OAuth2 client registration of a tenant.
 */
public class DesignClientRegistrationInfoEntityImpl extends AbstractEntityNoRevision implements DesignClientRegistrationInfoEntity {

    /**
     * Key of this registration, stored as given; nothing in this class enforces that it is unique.
     */
    protected String registrationKey;
    protected String clientId;
    protected String clientSecret;
    protected String clientName;
    protected String clientAuthenticationMethod;
    /**
     * Holds all scopes in one String, and any splitting or joining format is left to callers.
     */
    protected String scopes;
    protected String issuerUri;
    protected String tokenUri;
    /**
     * Owning tenant. Bulk deletion in the entity manager is keyed by tenant id.
     */
    protected String tenantId;

    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("registrationKey", registrationKey);
        persistentState.put("clientId", clientId);
        persistentState.put("clientSecret", clientSecret);
        persistentState.put("clientName", clientName);
        persistentState.put("clientAuthenticationMethod", clientAuthenticationMethod);
        persistentState.put("scopes", scopes);
        persistentState.put("issuerUri", issuerUri);
        persistentState.put("tokenUri", tokenUri);
        persistentState.put("tenantId", tenantId);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        return "";
    }

    @Override
    public String getRegistrationKey() {
        return registrationKey;
    }

    @Override
    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String getClientSecret() {
        return clientSecret;
    }

    @Override
    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @Override
    public String getClientName() {
        return clientName;
    }

    @Override
    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    @Override
    public String getClientAuthenticationMethod() {
        return clientAuthenticationMethod;
    }

    @Override
    public void setClientAuthenticationMethod(String clientAuthenticationMethod) {
        this.clientAuthenticationMethod = clientAuthenticationMethod;
    }

    @Override
    public String getScopes() {
        return scopes;
    }

    @Override
    public void setScopes(String scopes) {
        this.scopes = scopes;
    }

    @Override
    public String getIssuerUri() {
        return issuerUri;
    }

    @Override
    public void setIssuerUri(String issuerUri) {
        this.issuerUri = issuerUri;
    }

    @Override
    public String getTokenUri() {
        return tokenUri;
    }

    @Override
    public void setTokenUri(String tokenUri) {
        this.tokenUri = tokenUri;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
