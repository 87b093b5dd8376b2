/*
 * Retains a cached model resource, for lookups that may return several results, when its model id
 * and its type equal the "modelId" and "type" entries of the parameter map.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntity;

import java.util.Map;
import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModelResourceByModelIdAndTypeMatcher extends CachedEntityMatcherAdapter<ModelResourceEntity> {

    @Override
    public boolean isRetained(ModelResourceEntity entity, Object parameter) {
        Map<String, Object> parameters = (Map<String, Object>) parameter;

        Object modelId = parameters.get("modelId");
        // A model id mismatch returns false before the type is compared. Objects.equals makes null
        // on both sides a match.
        if (!Objects.equals(entity.getModelId(), modelId)) {
            return false;
        }

        return Objects.equals(entity.getType(), parameters.get("type"));
    }
}
