/*
 * Finds the one cached custom component project whose key and tenant id equal the map's "key" and
 * "tenantId" entries. The key is tested first, and a missing entry matches only a null field.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentProjectEntity;

import java.util.Map;
import java.util.Objects;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;

public class CustomComponentProjectByKeyAndTenantIdMatcher implements SingleCachedEntityMatcher<CustomComponentProjectEntity> {

    @Override
    public boolean isRetained(CustomComponentProjectEntity entity, Object parameter) {
        Map<String, String> parameterMap = (Map) parameter;
        if (!Objects.equals(entity.getKey(), parameterMap.get("key"))) {
            return false;
        }

        return Objects.equals(entity.getTenantId(), parameterMap.get("tenantId"));
    }
}
