/*
 * Keeps cached deployment server infos whose tenant id equals the parameter; a null parameter
 * matches only null tenant ids.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.DeploymentServerInfoEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class DeploymentServerInfoByTenantIdMatcher extends CachedEntityMatcherAdapter<DeploymentServerInfoEntity> {

    @Override
    public boolean isRetained(DeploymentServerInfoEntity entity, Object param) {
        return Objects.equals(entity.getTenantId(), param);
    }
}
