/*
 * Retains a cached model history entry whose model id equals the parameter, given directly as the
 * id. A null parameter matches only entries whose model id is also null.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelHistoryEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModelHistoryByModelIdMatcher extends CachedEntityMatcherAdapter<ModelHistoryEntity> {

    @Override
    public boolean isRetained(ModelHistoryEntity entity, Object parameter) {
        return Objects.equals(entity.getModelId(), parameter);
    }
}
