/*
 * Cache matcher that retains each cached privilege mapping whose user id equals the parameter. The
 * comparison is null-safe, so mappings without a user id match only a null parameter.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.DesignPrivilegeMappingEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class PrivilegeMappingByUserMatcher extends CachedEntityMatcherAdapter<DesignPrivilegeMappingEntity> {

    @Override
    public boolean isRetained(DesignPrivilegeMappingEntity entity, Object param) {
        return Objects.equals(entity.getUserId(), param);
    }
}
