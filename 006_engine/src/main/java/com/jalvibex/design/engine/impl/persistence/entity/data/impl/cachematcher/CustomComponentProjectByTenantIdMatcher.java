/*
 * Keeps cached custom component projects whose tenant id equals the parameter; Objects.equals
 * makes a null parameter match only null tenant ids.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentProjectEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class CustomComponentProjectByTenantIdMatcher extends CachedEntityMatcherAdapter<CustomComponentProjectEntity> {

    @Override
    public boolean isRetained(CustomComponentProjectEntity entity, Object parameter) {
        return Objects.equals(entity.getTenantId(), parameter);
    }
}
