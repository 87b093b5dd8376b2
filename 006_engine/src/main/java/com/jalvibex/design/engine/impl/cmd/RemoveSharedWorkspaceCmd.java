/*
 * Detaches a workspace from its shared workspace by clearing the shared workspace id on the loaded
 * entity; no explicit save call is made. A missing workspace raises a not-found error.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class RemoveSharedWorkspaceCmd implements Command<Void> {

    protected final String workspaceId;

    public RemoveSharedWorkspaceCmd(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        // Null and empty ids are rejected before the lookup.
        if (StringUtils.isEmpty(workspaceId)) {
            throw new FlowableIllegalArgumentException("workspaceId is empty");
        }

        WorkspaceEntityManager workspaceEntityManager = CommandContextUtil.getWorkspaceEntityManager(commandContext);
        WorkspaceEntity existingWorkspace = workspaceEntityManager.findById(workspaceId);

        if (existingWorkspace == null) {
            throw new FlowableObjectNotFoundException("Workspace with id " + workspaceId + " does not exist", Workspace.class);
        }

        // The field is cleared even if it is already null, so the command can be repeated without
        // error.
        existingWorkspace.setSharedWorkspaceId(null);

        return null;
    }
}
