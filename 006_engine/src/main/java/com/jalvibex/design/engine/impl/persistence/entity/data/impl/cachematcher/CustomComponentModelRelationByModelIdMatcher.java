/*
 * Keeps cached component-model relations whose model id equals the parameter, compared with
 * Objects.equals, so null matches null.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentModelRelationEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class CustomComponentModelRelationByModelIdMatcher extends CachedEntityMatcherAdapter<CustomComponentModelRelationEntity> {

    @Override
    public boolean isRetained(CustomComponentModelRelationEntity entity, Object param) {
        return Objects.equals(entity.getModelId(), param);
    }
}
