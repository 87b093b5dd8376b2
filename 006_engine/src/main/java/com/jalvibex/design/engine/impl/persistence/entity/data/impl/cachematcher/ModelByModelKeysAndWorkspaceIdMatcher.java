/*
 * Retains a cached model whose workspace id equals the "workspaceId" parameter and whose key is in
 * the "modelKeys" collection.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModelByModelKeysAndWorkspaceIdMatcher extends CachedEntityMatcherAdapter<ModelEntity> {

    @Override
    public boolean isRetained(ModelEntity entity, Object parameter) {
        Map<String, Object> parameters = (Map<String, Object>) parameter;

        Object workspaceId = parameters.get("workspaceId");
        // Null on both sides counts as equal, so a null parameter selects models without a
        // workspace.
        if (!Objects.equals(entity.getWorkspaceId(), workspaceId)) {
            return false;
        }

        // An empty key collection rejects every model that reaches this point.
        Collection<String> modelKeys = (Collection<String>) parameters.get("modelKeys");
        return modelKeys.contains(entity.getKey());
    }
}
