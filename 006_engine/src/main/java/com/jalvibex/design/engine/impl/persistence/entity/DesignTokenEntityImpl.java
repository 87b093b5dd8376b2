/*
 * Holds a user's login token: its value and date, the IP address and user agent stored with it,
 * the owning user id and extra data. Flowable inserts, loads and updates it as a row and compares
 * the persistent state map to spot changes. No field is derived or checked here.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Login token of a user.
 */
public class DesignTokenEntityImpl extends AbstractEntityNoRevision implements DesignTokenEntity {

    protected String tokenValue;
    protected Date tokenDate;
    protected String ipAddress;
    protected String userAgent;
    protected String userId;
    protected String tokenData;

    @Override
    public Object getPersistentState() {
        // All six fields are in the compared state, so changing any one of them, for example the
        // token date, marks the token for update when the session flushes.
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("tokenValue", tokenValue);
        persistentState.put("tokenDate", tokenDate);
        persistentState.put("ipAddress", ipAddress);
        persistentState.put("userAgent", userAgent);
        persistentState.put("userId", userId);
        persistentState.put("tokenData", tokenData);
        return persistentState;
    }

    @Override
    public String getIdPrefix() {
        // An empty prefix keeps generated ids as they are.
        return "";
    }

    @Override
    public String getTokenValue() {
        return tokenValue;
    }

    @Override
    public void setTokenValue(String tokenValue) {
        this.tokenValue = tokenValue;
    }

    @Override
    public Date getTokenDate() {
        return tokenDate;
    }

    @Override
    public void setTokenDate(Date tokenDate) {
        this.tokenDate = tokenDate;
    }

    @Override
    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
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
    public String getTokenData() {
        return tokenData;
    }

    @Override
    public void setTokenData(String tokenData) {
        this.tokenData = tokenData;
    }
}
