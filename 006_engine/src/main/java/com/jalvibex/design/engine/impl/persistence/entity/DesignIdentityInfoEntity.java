package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.Date;

import org.flowable.common.engine.impl.persistence.entity.Entity;

/**
 * A named value stored for a user within a tenant, such as the user's default workspace.
 */
public interface DesignIdentityInfoEntity extends Entity {

    String getUserId();

    void setUserId(String userId);

    String getTenantId();

    void setTenantId(String tenantId);

    String getName();

    void setName(String name);

    String getValue();

    void setValue(String value);

    Date getUpdateTime();

    void setUpdateTime(Date updateTime);
}
