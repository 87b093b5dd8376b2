/*
 * Declares queries and deletes for design identity links that tie users, groups and link types to
 * a scope, identified by its id together with a scope type.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityLinkEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface DesignIdentityLinkDataManager extends DataManager<DesignIdentityLinkEntity> {
    
    List<DesignIdentityLinkEntity> findIdentityLinksByScopeIdAndScopeType(String id, String scopeType);
    
    /**
     * Filters links on scope, user, group and link type all at once, for checks that need one
     * specific association rather than every link of a scope.
     */
    List<DesignIdentityLinkEntity> findIdentityLinksByScopeIdScopeTypeUserGroupAndType(String scopeId, String scopeType, String user, String group, String type);
    
    void deleteIdentityLinksByScopeIdAndScopeType(String id, String scopeType);
    
    void deleteIdentityLinksByUserId(String userId);

}
