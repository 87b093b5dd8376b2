/*
 * Loads a workspace entity by tenant id and workspace key through the workspace entity manager of
 * the given command context, throwing instead of returning null.
 */
package com.jalvibex.design.engine.impl.util;

import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class WorkspaceUtil {
    
    /**
     * Null or empty arguments fail with FlowableIllegalArgumentException before any lookup, and an
     * unknown key raises FlowableObjectNotFoundException naming both values, so a returned
     * workspace is never null.
     */
    public static WorkspaceEntity findWorkspace(String tenantId, String workspaceKey, CommandContext commandContext) {
        if (StringUtils.isEmpty(tenantId)) {
            throw new FlowableIllegalArgumentException("tenantId is empty");
        }
        if (StringUtils.isEmpty(workspaceKey)) {
            throw new FlowableIllegalArgumentException("workspaceKey is empty");
        }
        
        WorkspaceEntity workspace = CommandContextUtil.getWorkspaceEntityManager(commandContext).findByTenantIdAndWorkspaceKey(tenantId, workspaceKey);
        if (workspace == null) {
            throw new FlowableObjectNotFoundException("Workspace " + workspaceKey + " does not exist in tenant " + tenantId);
        }
        
        return workspace;
    }

}
