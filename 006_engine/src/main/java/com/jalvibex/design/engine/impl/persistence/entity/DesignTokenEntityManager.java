/*
 * Adds one operation to the generic manager: removing all tokens of a user.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

/**
 * Login tokens of users.
 */
public interface DesignTokenEntityManager extends EntityManager<DesignTokenEntity> {

    void deleteTokensByUserId(String userId);
}
