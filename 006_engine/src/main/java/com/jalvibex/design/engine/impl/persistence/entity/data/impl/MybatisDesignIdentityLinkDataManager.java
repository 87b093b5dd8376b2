/*
 * Reads and deletes design identity links through named MyBatis statements. The scope lookup and
 * scope delete share one parameter map built by scopeParameters and one cache matcher. That
 * matcher applies the same scope filter to entities held in the session cache, so links touched
 * earlier in the command are also considered. The user delete uses its own matcher with the raw
 * user id as parameter. The combined lookup passes no matcher.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityLinkEntity;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignIdentityLinkDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.IdentityLinkByUserIdMatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

/**
 * Identity links, found and deleted by their scope or user. A null user, group or type in the
 * combined lookup matches only links where that column is null.
 */
public class MybatisDesignIdentityLinkDataManager extends AbstractDesignDataManager<DesignIdentityLinkEntity> implements DesignIdentityLinkDataManager {

    protected CachedEntityMatcher<DesignIdentityLinkEntity> identityLinkByUserId = new IdentityLinkByUserIdMatcher();
    protected CachedEntityMatcher<DesignIdentityLinkEntity> identityLinkByScope = new CachedEntityMatcherAdapter<>() {

        @Override
        @SuppressWarnings("unchecked")
        public boolean isRetained(DesignIdentityLinkEntity entity, Object parameter) {
            Map<String, String> parameters = (Map<String, String>) parameter;
            // The parameter is always a map from scopeParameters. equals is called on its values,
            // so scopeId and scopeType must be non-null when cached entities are checked.
            return parameters.get("scopeId").equals(entity.getScopeId()) && parameters.get("scopeType").equals(entity.getScopeType());
        }
    };

    public MybatisDesignIdentityLinkDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends DesignIdentityLinkEntity> getManagedEntityClass() {
        return DesignIdentityLinkEntity.class;
    }

    @Override
    public DesignIdentityLinkEntity create() {
        return new DesignIdentityLinkEntity();
    }

    @Override
    public List<DesignIdentityLinkEntity> findIdentityLinksByScopeIdAndScopeType(String scopeId, String scopeType) {
        // The final true asks for cached entities to be checked with the scope matcher as well as
        // the rows the statement returns.
        return getList("selectDesignIdentityLinksByScopeIdAndScopeType", scopeParameters(scopeId, scopeType), identityLinkByScope, true);
    }

    @Override
    public List<DesignIdentityLinkEntity> findIdentityLinksByScopeIdScopeTypeUserGroupAndType(String scopeId, String scopeType, String userId,
            String groupId, String type) {
        // The map starts from scopeParameters and gains three more String keys; any of userId,
        // groupId and type may be null here.
        Map<String, String> parameters = scopeParameters(scopeId, scopeType);
        parameters.put("userId", userId);
        parameters.put("groupId", groupId);
        parameters.put("type", type);
        return getList("selectDesignIdentityLinksByScopeIdScopeTypeUserGroupAndType", parameters);
    }

    @Override
    public void deleteIdentityLinksByScopeIdAndScopeType(String scopeId, String scopeType) {
        // The scope matcher goes along with the bulk delete so links in this scope that are
        // already cached are also treated as deleted.
        bulkDelete("deleteDesignIdentityLinksByScopeIdAndScopeType", identityLinkByScope, scopeParameters(scopeId, scopeType));
    }

    @Override
    public void deleteIdentityLinksByUserId(String userId) {
        // The user id itself is the parameter object here, not a map, which is the form the
        // user-id matcher receives.
        bulkDelete("deleteDesignIdentityLinksByUserId", identityLinkByUserId, userId);
    }

    /**
     * A new mutable map is built on each call, so the combined lookup can add keys without
     * affecting any other call.
     */
    protected Map<String, String> scopeParameters(String scopeId, String scopeType) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("scopeId", scopeId);
        parameters.put("scopeType", scopeType);
        return parameters;
    }
}
