/*
 * Retains a cached model from a lookup that pairs each model type with its own set of keys. The
 * workspace must match, and then the key is looked up only under the model's own type.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModelByModelTypesKeysAndWorkspaceIdMatcher extends CachedEntityMatcherAdapter<ModelEntity> {

    @Override
    public boolean isRetained(ModelEntity entity, Object parameter) {
        Map<String, Object> parameters = (Map<String, Object>) parameter;

        Object workspaceId = parameters.get("workspaceId");
        if (!Objects.equals(entity.getWorkspaceId(), workspaceId)) {
            return false;
        }

        Map<ModelType, Collection<String>> modelKeysByModelType = (Map<ModelType, Collection<String>>) parameters.get("modelKeysByModelType");
        // For example, with {A:[k1]} a type A model with key k1 is retained, but a type B model
        // with key k1 is not.
        Collection<String> modelKeys = modelKeysByModelType.get(entity.getModelType());
        // A model whose type is absent from the map is rejected instead of being looked up
        // further.
        if (modelKeys == null) {
            return false;
        }

        return modelKeys.contains(entity.getKey());
    }
}
