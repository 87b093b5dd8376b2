/*
 * Resolves a workspace from its tenant id and key through the inherited lookup. It then reads the
 * identity links stored under that workspace's id with the scope type "workspace" and returns them
 * in a new list.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.management.DesignIdentityLink;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.ArrayList;
import java.util.List;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Lists the user and group links of a workspace, which is identified by tenant id and key.
 */
public class FindIdentityLinksForWorkspaceCmd extends NeedsWorkspaceCmd implements Command<List<DesignIdentityLink>> {

    public FindIdentityLinksForWorkspaceCmd(String tenantId, String workspaceKey) {
        super(tenantId, workspaceKey);
    }

    @Override
    public List<DesignIdentityLink> execute(CommandContext commandContext) {
        WorkspaceEntity workspace = findWorkspace(commandContext);
        // Links are keyed by the internal workspace id, not by tenant and key, so findWorkspace
        // must run first. The literal "workspace" must equal the scope type the links were stored
        // with, or the query finds nothing.
        return new ArrayList<>(CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers().getIdentityLinkEntityManager()
                .findIdentityLinksByScopeIdAndScopeType(workspace.getId(), "workspace"));
    }
}
