/*
 * Keeps a cached access token entity when its user id equals the parameter; a null user id matches
 * only a null parameter.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.DesignAccessTokenEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class AccessTokenMappingByUserMatcher extends CachedEntityMatcherAdapter<DesignAccessTokenEntity> {

    @Override
    public boolean isRetained(DesignAccessTokenEntity entity, Object param) {
        return Objects.equals(entity.getUserId(), param);
    }
}
