/*
 * Retains a cached model tag in the given tenant only if its relation count is non-null. Tags
 * cached without a count therefore stay out of this lookup's results.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModelTagByTenantIdWithRelationCountMatcher extends CachedEntityMatcherAdapter<ModelTagEntity> {

    @Override
    public boolean isRetained(ModelTagEntity entity, Object parameter) {
        return Objects.equals(entity.getTenantId(), parameter) &&
                entity.getRelationCount() != null;
    }
}
