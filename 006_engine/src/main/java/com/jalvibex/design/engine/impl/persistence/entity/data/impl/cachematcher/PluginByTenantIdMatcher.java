/*
 * Retains a cached plugin whose tenant id equals the parameter, passed directly as the id. A null
 * parameter matches only plugins with no tenant.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.PluginEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class PluginByTenantIdMatcher extends CachedEntityMatcherAdapter<PluginEntity> {

    @Override
    public boolean isRetained(PluginEntity entity, Object parameter) {
        return Objects.equals(entity.getTenantId(), parameter);
    }
}
