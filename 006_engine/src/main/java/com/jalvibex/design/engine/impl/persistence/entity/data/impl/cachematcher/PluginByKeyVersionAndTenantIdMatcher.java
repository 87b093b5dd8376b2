/*
 * Matches a cached plugin for a single-result lookup when its key, version and tenant id all equal
 * the "key", "version" and "tenantId" map entries, checked in that order.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.PluginEntity;

import java.util.Map;
import java.util.Objects;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;

public class PluginByKeyVersionAndTenantIdMatcher implements SingleCachedEntityMatcher<PluginEntity> {

    @Override
    public boolean isRetained(PluginEntity entity, Object parameter) {
        Map<String, String> parameterMap = (Map<String, String>) parameter;

        if (!Objects.equals(entity.getKey(), parameterMap.get("key"))) {
            return false;
        }

        if (!Objects.equals(entity.getVersion(), parameterMap.get("version"))) {
            return false;
        }

        // Objects.equals treats two nulls as equal, so a plugin with no tenant matches a missing
        // "tenantId" entry.
        return Objects.equals(entity.getTenantId(), parameterMap.get("tenantId"));
    }
}
