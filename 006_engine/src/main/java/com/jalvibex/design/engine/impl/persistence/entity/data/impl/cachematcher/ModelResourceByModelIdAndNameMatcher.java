/*
 * Matches a cached model resource for a single-result lookup when both its model id and its name
 * equal the "modelId" and "name" entries of the parameter map.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntity;

import java.util.Map;
import java.util.Objects;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;

public class ModelResourceByModelIdAndNameMatcher implements SingleCachedEntityMatcher<ModelResourceEntity> {

    @Override
    public boolean isRetained(ModelResourceEntity entity, Object parameter) {
        Map<String, Object> parameters = (Map<String, Object>) parameter;

        Object modelId = parameters.get("modelId");
        // The model id is checked first, and a mismatch ends the test before the name entry is
        // read. Null values on both sides count as equal.
        if (!Objects.equals(entity.getModelId(), modelId)) {
            return false;
        }

        return Objects.equals(entity.getName(), parameters.get("name"));
    }
}
