/*
 * Finds the one cached custom component whose key and project id equal the "key" and "projectId"
 * entries of a map parameter. The key is checked first, and a missing entry matches only a null
 * field.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentEntity;

import java.util.Map;
import java.util.Objects;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;

public class CustomComponentByKeyAndProjectIdMatcher implements SingleCachedEntityMatcher<CustomComponentEntity> {

    @Override
    public boolean isRetained(CustomComponentEntity entity, Object parameter) {
        Map<String, String> parameterMap = (Map) parameter;
        if (!Objects.equals(entity.getKey(), parameterMap.get("key"))) {
            return false;
        }

        return Objects.equals(entity.getProjectId(), parameterMap.get("projectId"));
    }
}
