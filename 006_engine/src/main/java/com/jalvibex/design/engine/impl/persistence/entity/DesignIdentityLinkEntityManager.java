package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

/**
 * Identity links of models and workspaces.
 */
public interface DesignIdentityLinkEntityManager extends EntityManager<DesignIdentityLinkEntity> {

    List<DesignIdentityLinkEntity> findIdentityLinksByScopeIdAndScopeType(String id, String scopeType);

    void deleteIdentityLinksByScopeIdAndScopeType(String id, String scopeType);

    void deleteIdentityLinksByUserId(String userId);

    /**
     * Deletes the links of the scope for exactly this user, group and type; a null user or group
     * only matches links without one.
     */
    void deleteScopeIdentityLink(String scopeId, String scopeType, String userId, String groupId, String type);
}
