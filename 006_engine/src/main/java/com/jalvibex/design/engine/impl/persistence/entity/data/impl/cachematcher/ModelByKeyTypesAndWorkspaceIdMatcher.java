/*
 * Retains a cached model when its workspace id and key equal the "workspaceId" and "key"
 * parameters and its model type is one of the "types" collection.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModelByKeyTypesAndWorkspaceIdMatcher extends CachedEntityMatcherAdapter<ModelEntity> {

    @Override
    public boolean isRetained(ModelEntity entity, Object parameter) {
        Map<String, Object> parameters = (Map<String, Object>) parameter;

        Object workspaceId = parameters.get("workspaceId");
        // A null workspace parameter is compared here, not skipped, so it matches only models that
        // have no workspace.
        if (!Objects.equals(entity.getWorkspaceId(), workspaceId)) {
            return false;
        }

        Object modelKey = parameters.get("key");
        if (!Objects.equals(entity.getKey(), modelKey)) {
            return false;
        }

        // The type collection is read only for models that passed both equality checks. An empty
        // collection retains nothing.
        Collection<ModelType> modelTypes = (Collection<ModelType>) parameters.get("types");
        return modelTypes.contains(entity.getModelType());
    }
}
