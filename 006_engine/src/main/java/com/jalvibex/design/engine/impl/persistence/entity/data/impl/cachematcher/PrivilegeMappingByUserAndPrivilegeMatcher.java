/*
 * Single-result cache matcher that retains a privilege mapping whose user id and privilege equal
 * the "userId" and "privilege" map entries.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.DesignPrivilegeMappingEntity;

import java.util.Map;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;

public class PrivilegeMappingByUserAndPrivilegeMatcher implements SingleCachedEntityMatcher<DesignPrivilegeMappingEntity> {
    
    public boolean isRetained(DesignPrivilegeMappingEntity entity, Object param) {
        Map<String, String> params = (Map<String, String>) param;
        // Calls equals on the map values, so both entries must be present and non-null. A mapping
        // with a null user id just fails to match.
        return params.get("userId").equals(entity.getUserId()) && params.get("privilege").equals(entity.getPrivilege());
    }
    
}
