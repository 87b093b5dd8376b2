/*
 * Declares token storage operations on top of the generic EntityManager ones. It adds criteria
 * search and count through a DesignAccessTokenQuery, and bulk deletion of the tokens of one user
 * or one tenant.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.idm.DesignAccessToken;
import com.jalvibex.design.engine.api.idm.DesignAccessTokenQuery;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

/**
 * Access tokens of users.
 */
public interface DesignAccessTokenEntityManager extends EntityManager<DesignAccessTokenEntity> {

    DesignAccessTokenQuery createTokenQuery();

    List<DesignAccessToken> findTokensByQueryCriteria(DesignAccessTokenQuery tokenQuery);

    long findTokenCountByQueryCriteria(DesignAccessTokenQuery tokenQuery);

    void deleteTokensByUserId(String userId);

    void deleteTokensByTenantId(String tenantId);
}
