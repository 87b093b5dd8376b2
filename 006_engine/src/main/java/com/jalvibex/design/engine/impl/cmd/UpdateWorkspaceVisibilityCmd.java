/*
 * Switches a workspace between the two visibilities it accepts, private and public, as an engine
 * command. execute checks the inputs, loads the workspace and rejects a change to the value it
 * already has. It then sets the visibility along with the update time from the context clock and
 * the current thread's authenticated user.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class UpdateWorkspaceVisibilityCmd implements Command<Void> {

    protected String workspaceId;
    protected String newVisibility;

    public UpdateWorkspaceVisibilityCmd(String workspaceId, String newVisibility) {
        this.workspaceId = workspaceId;
        this.newVisibility = newVisibility;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        if (StringUtils.isEmpty(workspaceId)) {
            throw new FlowableIllegalArgumentException("workspaceId is empty");
        }
        if (StringUtils.isEmpty(newVisibility)) {
            throw new FlowableIllegalArgumentException("newVisibility is empty");
        }
        // Matching is exact and case-sensitive: "public" passes, while "Public" or "shared" fail
        // here before any database read.
        if (!"private".equals(newVisibility) && !"public".equals(newVisibility)) {
            throw new FlowableIllegalArgumentException("Visibility " + newVisibility + " is not supported for workspaces");
        }

        WorkspaceEntityManager workspaceEntityManager = CommandContextUtil.getWorkspaceEntityManager(commandContext);
        WorkspaceEntity workspace = workspaceEntityManager.findById(workspaceId);

        if (workspace == null) {
            throw new FlowableObjectNotFoundException("Workspace with id " + workspaceId + " does not exist");
        }

        // equals is called on newVisibility, which is known to be non-empty, so a workspace whose
        // stored visibility is null counts as different and is updated.
        if (newVisibility.equals(workspace.getVisibility())) {
            throw new FlowableIllegalArgumentException("Workspace already has " + newVisibility + " visibility");
        }

        // No explicit update call follows; the fields are set directly on the entity returned by
        // findById.
        workspace.setVisibility(newVisibility);
        workspace.setUpdatedAt(commandContext.getClock().getCurrentTime());
        workspace.setUpdatedBy(Authentication.getAuthenticatedUserId());

        return null;
    }
}
