/*
 * Matches a cached model star only when both its user id and its model id equal the map's "userId"
 * and "modelId" entries. It extends the list adapter and implements the single matcher, so it
 * serves both kinds of lookup.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelStarEntity;

import java.util.Map;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModelStarByUserIdAndModelIdMatcher extends CachedEntityMatcherAdapter<ModelStarEntity> implements SingleCachedEntityMatcher<ModelStarEntity> {

    @Override
    public boolean isRetained(ModelStarEntity entity, Object parameter) {
        Map<String, Object> parameterMap = (Map<String, Object>) parameter;

        // equals is called on the star's own values, so these checks expect the star's user and
        // model ids to be set. A missing map entry simply fails to match.
        if (!entity.getUserId().equals(parameterMap.get("userId"))) {
            return false;
        }
        return entity.getModelId().equals(parameterMap.get("modelId"));
    }
}
