/*
 * Base class for commands that act on a workspace given by tenant id and workspace key;
 * findWorkspace passes both to WorkspaceUtil.findWorkspace, which performs the lookup in the
 * current command context.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.util.WorkspaceUtil;

import org.flowable.common.engine.impl.interceptor.CommandContext;

public abstract class NeedsWorkspaceCmd {

    protected String tenantId;
    protected String workspaceKey;

    public NeedsWorkspaceCmd(String tenantId, String workspaceKey) {
        this.tenantId = tenantId;
        this.workspaceKey = workspaceKey;
    }

    protected WorkspaceEntity findWorkspace(CommandContext commandContext) {
        return WorkspaceUtil.findWorkspace(tenantId, workspaceKey, commandContext);
    }
}
