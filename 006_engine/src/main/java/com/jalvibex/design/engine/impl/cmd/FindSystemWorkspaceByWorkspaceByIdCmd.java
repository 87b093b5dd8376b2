/*
 * Delegates to the system workspace provider held by the design engine configuration, passing the
 * workspace id unchanged and returning whatever workspace the provider yields.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Asks the configured system workspace provider for the system workspace of a workspace.
 */
public class FindSystemWorkspaceByWorkspaceByIdCmd implements Command<Workspace> {

    protected final String workspaceId;

    public FindSystemWorkspaceByWorkspaceByIdCmd(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    @Override
    public Workspace execute(CommandContext commandContext) {
        // No validation or lookup happens here, so how a null id or an unknown workspace is
        // handled is up to the provider.
        return CommandContextUtil.getDesignEngineConfiguration(commandContext).getSystemWorkspaceProvider().findSystemWorkspaceForWorkspaceId(workspaceId);
    }
}
