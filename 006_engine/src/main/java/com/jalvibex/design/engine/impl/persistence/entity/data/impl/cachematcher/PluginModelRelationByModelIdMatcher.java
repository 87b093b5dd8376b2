/*
 * Cache matcher that retains each cached plugin-model relation whose model id equals the
 * parameter. Objects.equals makes the check null-safe, so a null parameter matches only relations
 * with a null model id.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.PluginModelRelationEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class PluginModelRelationByModelIdMatcher extends CachedEntityMatcherAdapter<PluginModelRelationEntity> {

    @Override
    public boolean isRetained(PluginModelRelationEntity entity, Object param) {
        return Objects.equals(entity.getModelId(), param);
    }
}
