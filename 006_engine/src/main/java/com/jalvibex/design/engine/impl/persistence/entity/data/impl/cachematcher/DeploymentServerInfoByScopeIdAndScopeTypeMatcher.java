/*
 * Keeps cached deployment server infos whose scope type and scope id equal the "scopeType" and
 * "scopeId" entries of a map parameter.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.DeploymentServerInfoEntity;

import java.util.Map;
import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class DeploymentServerInfoByScopeIdAndScopeTypeMatcher extends CachedEntityMatcherAdapter<DeploymentServerInfoEntity> {

    @Override
    public boolean isRetained(DeploymentServerInfoEntity entity, Object parameter) {
        Map<String, String> parameterMap = (Map) parameter;
        // The scope type is compared first, so an entity of another type is rejected before its
        // scope id is read.
        if (!Objects.equals(entity.getScopeType(), parameterMap.get("scopeType"))) {
            return false;
        }

        return Objects.equals(entity.getScopeId(), parameterMap.get("scopeId"));
    }
}
