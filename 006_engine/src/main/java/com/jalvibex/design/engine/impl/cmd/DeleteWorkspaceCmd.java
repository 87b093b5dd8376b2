/*
 * Deletes one workspace by id. A blank id is rejected, the workspace is loaded so that a missing
 * id gives not-found, and the loaded entity is passed to the workspace entity manager's delete.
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

/**
 * Deletes a workspace; the workspace entity manager removes its models, links, history, revisions
 * and generations first.
 */
public class DeleteWorkspaceCmd implements Command<Void> {

    protected final String workspaceId;

    public DeleteWorkspaceCmd(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // isEmpty covers both null and "", giving an illegal-argument error before any lookup.
        if (StringUtils.isEmpty(workspaceId)) {
            throw new FlowableIllegalArgumentException("workspaceId is empty");
        }

        WorkspaceEntityManager workspaceEntityManager = CommandContextUtil.getWorkspaceEntityManager(commandContext);
        WorkspaceEntity workspace = workspaceEntityManager.findById(workspaceId);
        // A null result means no workspace has this id; the exception names Workspace as the
        // missing type, so callers can tell it apart from bad input.
        if (workspace == null) {
            throw new FlowableObjectNotFoundException("Workspace with id " + workspaceId + " does not exist", Workspace.class);
        }

        // The entity loaded above is passed, not the id, so the manager works on the existing row.
        workspaceEntityManager.delete(workspace);
        return null;
    }
}
