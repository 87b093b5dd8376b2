/*
 * Cache matcher that retains each cached workspace whose tenant id equals the parameter. The
 * comparison is null-safe, so a null parameter selects workspaces with no tenant id.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class WorkspaceByTenantIdMatcher extends CachedEntityMatcherAdapter<WorkspaceEntity> {

    @Override
    public boolean isRetained(WorkspaceEntity entity, Object param) {
        return Objects.equals(entity.getTenantId(), param);
    }
}
