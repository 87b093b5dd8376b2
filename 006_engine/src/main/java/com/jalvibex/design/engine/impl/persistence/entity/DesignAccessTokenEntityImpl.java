/*
 * Keeps one user access token as plain mutable fields and hands them to the persistence layer as a
 * map snapshot. Setters assign their values without checks. The time fields keep the caller's Date
 * references as given, so changing such a Date after setting it also changes the entity.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Access token of a user; a null expiration time means it never expires.
 */
public class DesignAccessTokenEntityImpl extends AbstractEntityNoRevision implements DesignAccessTokenEntity {

    protected String name;
    protected String description;
    protected Date creationTime;
    protected Date expirationTime;
    protected String userId;
    protected String tenantId;
    /**
     * Holds exactly what was passed to setTokenValue, because this class does no encoding itself.
     * Any encoding has to happen before setTokenValue is called.
     */
    protected String tokenValue;

    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("name", name);
        persistentState.put("description", description);
        persistentState.put("creationTime", creationTime);
        persistentState.put("expirationTime", expirationTime);
        persistentState.put("userId", userId);
        persistentState.put("tenantId", tenantId);
        persistentState.put("tokenValue", tokenValue);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        return "";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Date getCreationTime() {
        return creationTime;
    }

    @Override
    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    @Override
    public Date getExpirationTime() {
        return expirationTime;
    }

    @Override
    public void setExpirationTime(Date expirationTime) {
        this.expirationTime = expirationTime;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public String getTokenValue() {
        return tokenValue;
    }

    @Override
    public void setTokenValue(String tokenValue) {
        this.tokenValue = tokenValue;
    }
}
