/*
 * Finds the one cached identity info that matches the map's "userId", "name" and "tenantId"
 * entries. The user id and name must be non-null and are compared first.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityInfoEntity;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;

public class DesignIdentityInfoByUserIdTenantIdAndNameMatcher implements SingleCachedEntityMatcher<DesignIdentityInfoEntity> {

    @Override
    public boolean isRetained(DesignIdentityInfoEntity entity, Object param) {
        Map<String, String> params = (Map<String, String>) param;
        boolean userIdAndNameMatches = params.get("userId").equals(entity.getUserId()) && params.get("name").equals(entity.getName());
        if (!userIdAndNameMatches) {
            return false;
        }
        // A null or empty tenant on the entity matches only a null or empty "tenantId" entry. For
        // example, entity tenant "" with entry null is kept. Any other tenant needs an exact
        // match.
        String tenantId = entity.getTenantId();
        if (StringUtils.isEmpty(tenantId)) {
            return StringUtils.isEmpty(params.get("tenantId"));
        }
        return Objects.equals(params.get("tenantId"), tenantId);
    }
}
