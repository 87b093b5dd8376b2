/*
 * Matches a cached plugin link for a single-result lookup when its plugin key, scope id and scope
 * type equal the "pluginKey", "scopeId" and "scopeType" map entries.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.PluginLinkEntity;

import java.util.Map;
import java.util.Objects;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;

public class PluginLinkByPluginKeyAndScopeMatcher implements SingleCachedEntityMatcher<PluginLinkEntity> {

    @Override
    public boolean isRetained(PluginLinkEntity entity, Object parameter) {
        Map<String, String> parameterMap = (Map<String, String>) parameter;

        if (!Objects.equals(entity.getPluginKey(), parameterMap.get("pluginKey"))) {
            return false;
        }

        // The scope is identified by its id and type together, so a link with the right scope id
        // but another scope type is not matched.
        if (!Objects.equals(entity.getScopeId(), parameterMap.get("scopeId"))) {
            return false;
        }

        return Objects.equals(entity.getScopeType(), parameterMap.get("scopeType"));
    }
}
