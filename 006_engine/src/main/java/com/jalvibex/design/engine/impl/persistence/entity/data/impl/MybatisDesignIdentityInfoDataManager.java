/*
 * Reads and removes design identity info entities keyed by user id, tenant id and name. Lookups go
 * through getList and getEntity with a cache matcher and a true flag, while deletes go through
 * bulkDelete with their own matcher. Calls that need more than one key put them into a string map
 * whose keys the named statements read. Four matchers are held: one per delete or lookup
 * combination. The single-result matcher is used only for the user, tenant and name lookup.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityInfoEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityInfoEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignIdentityInfoDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.DesignIdentityInfoByTenantIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.DesignIdentityInfoByUserIdAndTenantIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.DesignIdentityInfoByUserIdMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.DesignIdentityInfoByUserIdTenantIdAndNameMatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;

public class MybatisDesignIdentityInfoDataManager extends AbstractDesignDataManager<DesignIdentityInfoEntity> implements DesignIdentityInfoDataManager {

    /**
     * Used only by deleteByUserIdAndTenantId, whose parameter is a map and not a single string.
     */
    protected CachedEntityMatcher<DesignIdentityInfoEntity> identityInfoByUserIdAndTenantIdMatcher = new DesignIdentityInfoByUserIdAndTenantIdMatcher();
    /**
     * Shared by findIdentityInfoByUserId and deleteByUserId, so both match on the same user key.
     */
    protected CachedEntityMatcher<DesignIdentityInfoEntity> identityInfoByUserIdMatcher = new DesignIdentityInfoByUserIdMatcher();
    protected CachedEntityMatcher<DesignIdentityInfoEntity> identityInfoByTenantIdMatcher = new DesignIdentityInfoByTenantIdMatcher();
    /**
     * A single-entity matcher, used only by findIdentityInfoByUserIdTenantIdAndName, which returns
     * one entity or none.
     */
    protected SingleCachedEntityMatcher<DesignIdentityInfoEntity> identityInfoByUserIdTenantIdAndVariableNameMatcher = new DesignIdentityInfoByUserIdTenantIdAndNameMatcher();

    public MybatisDesignIdentityInfoDataManager(DesignEngineConfiguration design) {
        super(design);
    }

    @Override
    public Class<? extends DesignIdentityInfoEntity> getManagedEntityClass() {
        return DesignIdentityInfoEntityImpl.class;
    }

    @Override
    public DesignIdentityInfoEntity create() {
        // Returns a new, unsaved entity.
        return new DesignIdentityInfoEntityImpl();
    }

    @Override
    public List<DesignIdentityInfoEntity> findIdentityInfoByUserId(String userId) {
        // The user id is the whole parameter, and it is matched with the same matcher that
        // deleteByUserId uses.
        return getList("selectDesignIdentityInfoByUserId", userId, identityInfoByUserIdMatcher, true);
    }

    @Override
    public DesignIdentityInfoEntity findIdentityInfoByUserIdTenantIdAndName(String userId, String tenantId, String name) {
        // The map keys must match the names used by the statement and matcher; all three keys are
        // always set, even when a value is null.
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("name", name);
        params.put("tenantId", tenantId);
        // Looks up a single entity, passing the three-key map to both the statement and the
        // single-result matcher.
        return getEntity("selectDesignIdentityInfoByUserIdAndTenantId",
                params,
                identityInfoByUserIdTenantIdAndVariableNameMatcher,
                true);
    }

    @Override
    public void deleteByUserId(String userId) {
        bulkDelete("deleteDesignIdentityInfoByUserId", identityInfoByUserIdMatcher, userId);
    }

    @Override
    public void deleteByUserIdAndTenantId(String userId, String tenantId) {
        // Only userId and tenantId are set here, so the name key is absent from this map, unlike
        // the lookup above.
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("tenantId", tenantId);
        bulkDelete("deleteDesignIdentityInfoByUserIdAndTenantId", identityInfoByUserIdAndTenantIdMatcher, params);
    }

    @Override
    public void deleteByTenantId(String tenantId) {
        // The tenant id is passed straight to the statement and the tenant matcher.
        bulkDelete("deleteDesignIdentityInfoByTenantId", identityInfoByTenantIdMatcher, tenantId);
    }

}
