/*
 * Retains a cached model tag whose tenant id equals the parameter, passed directly as the id. A
 * null parameter matches only tags with no tenant id.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModelTagByTenantIdMatcher extends CachedEntityMatcherAdapter<ModelTagEntity> {

    @Override
    public boolean isRetained(ModelTagEntity entity, Object parameter) {
        return Objects.equals(entity.getTenantId(), parameter);
    }
}
