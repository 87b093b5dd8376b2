/*
 * Cache matcher that retains each cached token whose user id equals the parameter. Objects.equals
 * makes this null-safe, so a null parameter matches tokens without a user id.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.DesignTokenEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class TokenMappingByUserMatcher extends CachedEntityMatcherAdapter<DesignTokenEntity> {
    
    @Override
    public boolean isRetained(DesignTokenEntity entity, Object param) {
        return  Objects.equals(entity.getUserId(), param);
    }
}
