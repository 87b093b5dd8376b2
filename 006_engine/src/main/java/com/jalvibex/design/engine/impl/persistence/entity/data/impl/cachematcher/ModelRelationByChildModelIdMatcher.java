/*
 * Retains a cached model relation whose own model id, not its parent or package model id, equals
 * the parameter passed as a plain id. Null matches null.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelRelationEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModelRelationByChildModelIdMatcher extends CachedEntityMatcherAdapter<ModelRelationEntity> {

    @Override
    public boolean isRetained(ModelRelationEntity entity, Object parameter) {
        return Objects.equals(entity.getModelId(), parameter);
    }
}
