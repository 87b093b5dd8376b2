/*
 * Retains a cached generation part whose model generation id equals the parameter, passed directly
 * as the id. Objects.equals lets a null parameter match parts with no generation id.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationPartEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModelGenerationPartByModelGenerationIdMatcher extends CachedEntityMatcherAdapter<ModelGenerationPartEntity> {

    @Override
    public boolean isRetained(ModelGenerationPartEntity entity, Object parameter) {
        return Objects.equals(entity.getModelGenerationId(), parameter);
    }
}
