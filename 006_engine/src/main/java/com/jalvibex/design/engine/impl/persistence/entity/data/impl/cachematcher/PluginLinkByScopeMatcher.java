/*
 * Cache matcher that keeps a cached plugin link only when its scope id and scope type equal the
 * "scopeId" and "scopeType" entries of the map parameter. Both checks use Objects.equals, so a
 * missing or null entry matches only a null field.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.PluginLinkEntity;

import java.util.Map;
import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class PluginLinkByScopeMatcher extends CachedEntityMatcherAdapter<PluginLinkEntity> {

    @Override
    public boolean isRetained(PluginLinkEntity entity, Object parameter) {
        @SuppressWarnings("unchecked")
        Map<String, String> parameterMap = (Map<String, String>) parameter;
        if (!Objects.equals(entity.getScopeId(), parameterMap.get("scopeId"))) {
            return false;
        }

        return Objects.equals(entity.getScopeType(), parameterMap.get("scopeType"));
    }
}
