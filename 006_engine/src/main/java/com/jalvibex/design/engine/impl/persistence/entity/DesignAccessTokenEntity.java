package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.idm.DesignAccessToken;

import java.util.Date;

import org.flowable.common.engine.impl.persistence.entity.Entity;

/**
 * Writable access token of a user. The token value is stored encoded.
 */
public interface DesignAccessTokenEntity extends Entity, DesignAccessToken {

    void setName(String name);

    void setDescription(String description);

    void setCreationTime(Date creationTime);

    void setExpirationTime(Date expirationTime);

    void setUserId(String userId);

    void setTenantId(String tenantId);

    void setTokenValue(String tokenValue);
}
