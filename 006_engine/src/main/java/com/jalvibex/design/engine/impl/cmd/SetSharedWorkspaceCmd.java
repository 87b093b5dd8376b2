/*
 * Makes one workspace use another workspace as its shared workspace, after a chain of checks that
 * stops at the first failure. Both ids must be non-empty and different, and both workspaces must
 * exist. The target must not itself use a shared workspace, both must belong to the same tenant,
 * and the target must not be the system workspace reported for the source. Only then is the shared
 * id set on the loaded source entity, with no separate update call.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class SetSharedWorkspaceCmd implements Command<Void> {
    
    protected final String workspaceId;
    protected final String sharedWorkspaceId;
    
    public SetSharedWorkspaceCmd(String workspaceId, String sharedWorkspaceId) {
        this.workspaceId = workspaceId;
        this.sharedWorkspaceId = sharedWorkspaceId;
    }
    
    @Override
    public Void execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(workspaceId)) {
            throw new FlowableIllegalArgumentException("workspaceId is empty");
        }
        
        if (StringUtils.isEmpty(sharedWorkspaceId)) {
            throw new FlowableIllegalArgumentException("sharedWorkspaceId is empty");
        }
        
        // Comparing the ids before any lookup rejects a workspace sharing itself without touching
        // the database.
        if (workspaceId.equals(sharedWorkspaceId)) {
            throw new FlowableIllegalArgumentException("workspaceId and sharedWorkspaceId are the same");
        }
        
        WorkspaceEntityManager workspaceEntityManager = CommandContextUtil.getWorkspaceEntityManager(commandContext);
        WorkspaceEntity workspace = workspaceEntityManager.findById(workspaceId);
        if (workspace == null) {
            throw new FlowableObjectNotFoundException("Workspace with id " + workspaceId + " does not exist", Workspace.class);
        }
        
        WorkspaceEntity sharedWorkspace = workspaceEntityManager.findById(sharedWorkspaceId);
        if (sharedWorkspace == null) {
            throw new FlowableObjectNotFoundException("Shared workspace with id " + sharedWorkspaceId + " does not exist", Workspace.class);
        }
        
        // Keeps sharing one level deep: a workspace that already uses a shared workspace cannot
        // serve as one, so a chain such as A to B to C is refused.
        if (sharedWorkspace.getSharedWorkspaceId() != null) {
            throw new FlowableForbiddenException("Not allowed to use a shared workspace that is using another shared workspace");
        }
        
        // Tenant ids are compared with equals on the source workspace's value, so that value must
        // be non-null.
        if (!workspace.getTenantId().equals(sharedWorkspace.getTenantId())) {
            throw new FlowableForbiddenException("Not allowed to share workspaces cross tenants");
        }

        // The provider is asked for the system workspace belonging to the source workspace; a null
        // answer means there is none, and the check passes.
        Workspace systemWorkspace = CommandContextUtil.getDesignEngineConfiguration(commandContext).getSystemWorkspaceProvider()
                        .findSystemWorkspaceForWorkspaceId(workspace.getId());
        if (systemWorkspace != null && systemWorkspace.getId().equals(sharedWorkspace.getId())) {
            throw new FlowableForbiddenException("Not allowed to use the system workspace as a shared workspace");
        }

        workspace.setSharedWorkspaceId(sharedWorkspace.getId());
        
        return null;
    }

}
