/*
 * Matches a cached model for a single-result lookup only when its key, model type and workspace id
 * all equal the map's "key", "type" and "workspaceId" entries. They are checked in that order.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;

import java.util.Map;
import java.util.Objects;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;

public class ModelByKeyTypeAndWorkspaceIdMatcher implements SingleCachedEntityMatcher<ModelEntity> {

    @Override
    public boolean isRetained(ModelEntity entity, Object parameter) {
        Map<String, String> parameterMap = (Map<String, String>) parameter;

        if (!Objects.equals(entity.getKey(), parameterMap.get("key"))) {
            return false;
        }

        if (!Objects.equals(entity.getModelType(), parameterMap.get("type"))) {
            return false;
        }

        // Objects.equals treats two nulls as equal, so a model with no workspace matches a null
        // "workspaceId" entry.
        return Objects.equals(entity.getWorkspaceId(), parameterMap.get("workspaceId"));
    }
}
