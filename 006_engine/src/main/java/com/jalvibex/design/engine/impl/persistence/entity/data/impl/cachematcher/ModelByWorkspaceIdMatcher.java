/*
 * Retains a cached model whose workspace id equals the raw parameter, which here is the id itself
 * rather than a map. Null on both sides counts as equal.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModelByWorkspaceIdMatcher extends CachedEntityMatcherAdapter<ModelEntity> {

    @Override
    public boolean isRetained(ModelEntity entity, Object parameter) {
        return Objects.equals(entity.getWorkspaceId(), parameter);
    }
}
