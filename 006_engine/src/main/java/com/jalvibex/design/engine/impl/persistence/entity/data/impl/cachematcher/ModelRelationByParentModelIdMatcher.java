/*
 * Retains a cached model relation whose parent model id equals the parameter passed as a plain id.
 * A null parameter matches only relations with no parent model id.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelRelationEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModelRelationByParentModelIdMatcher extends CachedEntityMatcherAdapter<ModelRelationEntity> {

    @Override
    public boolean isRetained(ModelRelationEntity entity, Object parameter) {
        return Objects.equals(entity.getParentModelId(), parameter);
    }
}
