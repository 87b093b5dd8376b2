/*
 * Keeps cached identity infos whose user id and tenant id equal the map's "userId" and "tenantId"
 * entries.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityInfoEntity;

import java.util.Map;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class DesignIdentityInfoByUserIdAndTenantIdMatcher extends CachedEntityMatcherAdapter<DesignIdentityInfoEntity> {

    @Override
    public boolean isRetained(DesignIdentityInfoEntity entity, Object param) {
        Map<String, String> params = (Map<String, String>) param;
        // Both entries must be non-null, since equals is called on them; an entity with a null
        // user or tenant never matches.
        return params.get("userId").equals(entity.getUserId()) && params.get("tenantId").equals(entity.getTenantId());
    }
}
