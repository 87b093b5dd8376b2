/*
 * Keeps only cached plugin links that use a fixed version and whose plugin id equals the
 * parameter; links without a fixed version are skipped whatever their plugin.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.PluginLinkEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class FixVersionPluginLinkByPluginIdMatcher extends CachedEntityMatcherAdapter<PluginLinkEntity> {

    @Override
    public boolean isRetained(PluginLinkEntity entity, Object parameter) {
        return entity.isUseFixVersion() && Objects.equals(entity.getPluginId(), parameter);
    }
}
