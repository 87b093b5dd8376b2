/*
 * Cache matcher that reads the parameter as a collection of plugin ids. It retains a cached
 * resource when that resource's plugin id is in the collection, so an empty collection retains
 * nothing.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.PluginResourceEntity;

import java.util.Collection;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class PluginResourceByPluginIdsMatcher extends CachedEntityMatcherAdapter<PluginResourceEntity> {

    @Override
    public boolean isRetained(PluginResourceEntity entity, Object param) {
        @SuppressWarnings("unchecked")
        Collection<String> pluginIds = (Collection<String>) param;
        return pluginIds.contains(entity.getPluginId());
    }

}
