/*
 * Keeps cached identity infos that belong to the tenant given as a String parameter, treating null
 * and empty tenant ids as the same.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityInfoEntity;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class DesignIdentityInfoByTenantIdMatcher extends CachedEntityMatcherAdapter<DesignIdentityInfoEntity> {

    @Override
    public boolean isRetained(DesignIdentityInfoEntity entity, Object parameter) {
        String tenantId = (String) parameter;
        // Example: a parameter of "" or null keeps entities whose tenant is null or "", and no
        // others.
        if (StringUtils.isEmpty(tenantId)) {
            return StringUtils.isEmpty(entity.getTenantId());
        }
        return tenantId.equals(entity.getTenantId());
    }
}
