/*
 * Keeps cached identity links whose user id equals the parameter, compared with Objects.equals so
 * null matches null.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityLinkEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class IdentityLinkByUserIdMatcher extends CachedEntityMatcherAdapter<DesignIdentityLinkEntity> {

    @Override
    public boolean isRetained(DesignIdentityLinkEntity entity, Object parameter) {
        return Objects.equals(entity.getUserId(), parameter);
    }
}
