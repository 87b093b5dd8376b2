/*
 * Retains a cached package revision whose app id equals the parameter, given directly as the
 * package model id. A null parameter matches only revisions without one.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class PackageRevisionByPackageModelIdMatcher extends CachedEntityMatcherAdapter<PackageRevisionEntity> {

    @Override
    public boolean isRetained(PackageRevisionEntity entity, Object parameter) {
        return Objects.equals(entity.getAppId(), parameter);
    }
}
