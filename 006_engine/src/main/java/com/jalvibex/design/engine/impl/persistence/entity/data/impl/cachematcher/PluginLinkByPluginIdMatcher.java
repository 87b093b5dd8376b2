/*
 * Retains a cached plugin link whose plugin id equals the parameter, given directly as the id. A
 * null parameter matches only links with no plugin id.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.PluginLinkEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class PluginLinkByPluginIdMatcher extends CachedEntityMatcherAdapter<PluginLinkEntity> {

    @Override
    public boolean isRetained(PluginLinkEntity entity, Object parameter) {
        return Objects.equals(entity.getPluginId(), parameter);
    }
}
