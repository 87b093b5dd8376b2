/*
 * Keeps cached identity infos whose user id equals the String parameter, which must not be null
 * because equals is called on it.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityInfoEntity;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class DesignIdentityInfoByUserIdMatcher extends CachedEntityMatcherAdapter<DesignIdentityInfoEntity> {

    @Override
    public boolean isRetained(DesignIdentityInfoEntity entity, Object parameter) {
        String userId = (String) parameter;
        return userId.equals(entity.getUserId());
    }
}
