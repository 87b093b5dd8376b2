/*
 * Retains a cached package revision whose workspace id equals the parameter, passed directly as
 * the id. A null parameter matches only revisions with no workspace id.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class PackageRevisionByWorkspaceIdMatcher extends CachedEntityMatcherAdapter<PackageRevisionEntity> {

    @Override
    public boolean isRetained(PackageRevisionEntity entity, Object parameter) {
        return Objects.equals(entity.getWorkspaceId(), parameter);
    }
}
