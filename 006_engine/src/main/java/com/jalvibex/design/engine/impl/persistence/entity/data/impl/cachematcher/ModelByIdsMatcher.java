/*
 * Decides whether a cached model belongs to a lookup by a batch of model ids. An optional
 * workspace filter runs first, then the model's id is looked for in any of the nested id lists.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;

import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModelByIdsMatcher extends CachedEntityMatcherAdapter<ModelEntity> {

    @Override
    public boolean isRetained(ModelEntity entity, Object parameter) {
        Map<String, Object> params = (Map<String, Object>) parameter;
        Object workspaceId = params.get("workspaceId");
        // A null workspace id means no workspace filter at all; otherwise any mismatch rejects the
        // model before the id lists are read.
        if (workspaceId != null) {
            if (!workspaceId.equals(entity.getWorkspaceId())) {
                return false;
            }
        }

        // Ids arrive split into several lists, so each one is searched in turn: [[a,b],[c]]
        // retains model c. An empty outer list retains nothing.
        List<List<String>> safeIds = (List<List<String>>) params.get("safeModelIds");
        for (List<String> ids : safeIds) {
            if (ids.contains(entity.getId())) {
                return true;
            }
        }
        return false;
    }

}
