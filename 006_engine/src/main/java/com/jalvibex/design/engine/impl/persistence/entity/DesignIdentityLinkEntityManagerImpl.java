/*
 * Serves identity links of models and workspaces by passing finds and bulk deletes to the data
 * manager, keyed by scope or by user. deleteScopeIdentityLink works differently: it first queries
 * the exact matches and then removes each one through the inherited delete(entity).
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignIdentityLinkDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

/**
 * Delegates to DesignIdentityLinkDataManager.
 */
public class DesignIdentityLinkEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, DesignIdentityLinkEntity, DesignIdentityLinkDataManager>
        implements DesignIdentityLinkEntityManager {

    public DesignIdentityLinkEntityManagerImpl(DesignEngineConfiguration engineConfiguration, DesignIdentityLinkDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    @Override
    public List<DesignIdentityLinkEntity> findIdentityLinksByScopeIdAndScopeType(String id, String scopeType) {
        return dataManager.findIdentityLinksByScopeIdAndScopeType(id, scopeType);
    }

    @Override
    public void deleteIdentityLinksByScopeIdAndScopeType(String id, String scopeType) {
        dataManager.deleteIdentityLinksByScopeIdAndScopeType(id, scopeType);
    }

    @Override
    public void deleteIdentityLinksByUserId(String userId) {
        dataManager.deleteIdentityLinksByUserId(userId);
    }

    @Override
    public void deleteScopeIdentityLink(String scopeId, String scopeType, String userId, String groupId, String type) {
        // Each link goes through delete(entity) on its own, not through one bulk statement, so
        // every removal follows the entity manager's normal delete path. An empty result deletes
        // nothing, and several links with the same user, group and type are all removed.
        for (DesignIdentityLinkEntity identityLink : dataManager.findIdentityLinksByScopeIdScopeTypeUserGroupAndType(scopeId, scopeType, userId,
                groupId, type)) {
            delete(identityLink);
        }
    }
}
