/*
 * Retains a cached model-tag relation whose tag id equals the parameter, given directly as the id.
 * A null parameter matches only relations with no tag id.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelTagRelationEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModelTagRelationByModelTagIdMatcher extends CachedEntityMatcherAdapter<ModelTagRelationEntity> {

    @Override
    public boolean isRetained(ModelTagRelationEntity entity, Object parameter) {
        return Objects.equals(entity.getModelTagId(), parameter);
    }
}
