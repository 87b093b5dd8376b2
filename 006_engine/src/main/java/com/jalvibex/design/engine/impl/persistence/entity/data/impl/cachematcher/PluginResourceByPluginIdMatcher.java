/*
 * Cache matcher that retains every cached plugin resource whose plugin id equals the parameter.
 * The comparison is null-safe, so a null parameter selects resources that have no plugin id.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.PluginResourceEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class PluginResourceByPluginIdMatcher extends CachedEntityMatcherAdapter<PluginResourceEntity> {

    @Override
    public boolean isRetained(PluginResourceEntity entity, Object param) {
        return Objects.equals(entity.getPluginId(), param);
    }

}
