/*
 * Retains a cached model star whose user id equals the parameter. The parameter is cast to String
 * and its own equals is called, so it is expected to be a non-null String.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelStarEntity;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModerStarByUserIdMatcher extends CachedEntityMatcherAdapter<ModelStarEntity> {

    @Override
    public boolean isRetained(ModelStarEntity entity, Object parameter) {
        String userId = (String) parameter;
        return userId.equals(entity.getUserId());
    }
}
