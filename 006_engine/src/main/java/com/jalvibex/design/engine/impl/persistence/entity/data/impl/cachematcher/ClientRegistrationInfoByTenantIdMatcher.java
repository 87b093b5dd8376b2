/*
 * Keeps cached client registration entities whose tenant id equals the parameter, compared with
 * Objects.equals so a null parameter matches null tenants.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.DesignClientRegistrationInfoEntity;

import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ClientRegistrationInfoByTenantIdMatcher extends CachedEntityMatcherAdapter<DesignClientRegistrationInfoEntity> {

    @Override
    public boolean isRetained(DesignClientRegistrationInfoEntity entity, Object param) {
        return Objects.equals(entity.getTenantId(), param);
    }
}
