/*
 * Single-result cache matcher that retains a plugin resource only when its plugin id equals the
 * "pluginId" map entry and its name equals the "name" entry.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.PluginResourceEntity;

import java.util.Map;
import java.util.Objects;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;

public class PluginResourceByPluginIdAndNameMatcher implements SingleCachedEntityMatcher<PluginResourceEntity> {

    @Override
    public boolean isRetained(PluginResourceEntity entity, Object param) {
        @SuppressWarnings("unchecked")
        Map<String, Object> params = (Map<String, Object>) param;
        // The plugin id is checked first and short-circuits. Both comparisons are null-safe.
        if (!Objects.equals(entity.getPluginId(), params.get("pluginId"))) {
            return false;
        }

        return Objects.equals(entity.getName(), params.get("name"));
    }

}
