/*
 * Retains a cached model history entry whose workspace id equals the parameter, passed directly as
 * the id. A null parameter matches only entries that have no workspace id.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelHistoryEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModelHistoryByWorkspaceIdMatcher extends CachedEntityMatcherAdapter<ModelHistoryEntity> {

    @Override
    public boolean isRetained(ModelHistoryEntity entity, Object parameter) {
        return Objects.equals(entity.getWorkspaceId(), parameter);
    }
}
