/*
 * Single-result cache matcher that retains a workspace whose tenant id and key equal the
 * "tenantId" and "workspaceKey" map entries.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;

import java.util.Map;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;

public class WorkspaceByTenantIdAndWorkspaceKeyMatcher implements SingleCachedEntityMatcher<WorkspaceEntity> {

    public boolean isRetained(WorkspaceEntity entity, Object param) {
        Map<String, String> params = (Map<String, String>) param;
        // Both map values are dereferenced, so neither entry may be null.
        return params.get("tenantId").equals(entity.getTenantId()) && params.get("workspaceKey").equals(entity.getKey());
    }

}
