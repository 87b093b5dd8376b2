/*
 * Retains a cached model relation when the parameter equals either its parent model id or its own
 * model id, so one id finds relations on both sides. The parent check runs first and
 * short-circuits.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelRelationEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModelRelationByParentOrChildModelIdMatcher extends CachedEntityMatcherAdapter<ModelRelationEntity> {

    @Override
    public boolean isRetained(ModelRelationEntity entity, Object parameter) {
        return Objects.equals(entity.getParentModelId(), parameter) ||
                Objects.equals(entity.getModelId(), parameter);
    }
}
