/*
 * Keeps cached model generations whose workspace id equals the parameter; a null parameter matches
 * only null workspace ids.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class GenerationByWorkspaceIdMatcher extends CachedEntityMatcherAdapter<ModelGenerationEntity> {

    @Override
    public boolean isRetained(ModelGenerationEntity entity, Object param) {
        return Objects.equals(entity.getWorkspaceId(), param);
    }
}
