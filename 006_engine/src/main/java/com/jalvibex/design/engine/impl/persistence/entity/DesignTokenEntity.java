/*
 * Adds setters to the read-only token view, so a token can be filled before it is inserted or
 * changed.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.idm.DesignToken;

import java.util.Date;

import org.flowable.common.engine.impl.persistence.entity.Entity;

/**
 * Writable login token of a user.
 */
public interface DesignTokenEntity extends Entity, DesignToken {

    void setTokenValue(String tokenValue);

    void setTokenDate(Date tokenDate);

    void setIpAddress(String ipAddress);

    void setUserAgent(String userAgent);

    void setUserId(String userId);

    void setTokenData(String tokenData);
}
