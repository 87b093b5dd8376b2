package com.jalvibex.design.engine.impl.persistence.entity;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

/**
 * Named values stored per user and tenant.
 */
public interface DesignIdentityInfoEntityManager extends EntityManager<DesignIdentityInfoEntity> {

    /**
     * Creates, without inserting, an entry with the given name and value.
     */
    DesignIdentityInfoEntity create(String name, String value);

    void updateWithValue(DesignIdentityInfoEntity identityInfo, String value);

    DesignIdentityInfoEntity findIdentityInfoByUserIdTenantIdAndName(String userId, String tenantId, String name);

    void deleteByUserId(String userId);

    void deleteByTenantId(String tenantId);
}
