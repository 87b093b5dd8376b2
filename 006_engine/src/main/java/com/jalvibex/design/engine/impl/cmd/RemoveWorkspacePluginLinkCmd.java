package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.impl.persistence.entity.PluginLinkEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PluginLinkEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Unlinks a plugin from a workspace by deleting the plugin link found by plugin key, the
 * workspace's id and the "workspace" scope type. Both arguments must be non-empty. A missing
 * workspace and a missing link each raise a not-found error, so nothing is deleted unless both
 * exist.
 */
public class RemoveWorkspacePluginLinkCmd implements Command<Void> {

    protected String workspaceId;
    protected String pluginKey;

    public RemoveWorkspacePluginLinkCmd(String workspaceId, String pluginKey) {
        this.workspaceId = workspaceId;
        this.pluginKey = pluginKey;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        if (StringUtils.isEmpty(workspaceId)) {
            throw new FlowableIllegalArgumentException("workspaceId is empty");
        }

        if (StringUtils.isEmpty(pluginKey)) {
            throw new FlowableIllegalArgumentException("pluginKey is empty");
        }

        // The workspace is checked first, so an unknown workspace is reported before any
        // plugin-link lookup.
        WorkspaceEntity existingWorkspace = CommandContextUtil.getWorkspaceEntityManager(commandContext).findById(workspaceId);
        if (existingWorkspace == null) {
            throw new FlowableObjectNotFoundException("Workspace with id " + workspaceId + " does not exist", Workspace.class);
        }

        PluginLinkEntityManager pluginLinkEntityManager = CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers().getPluginLinkEntityManager();
        // The scope id is the id of the loaded entity, which was found by workspaceId.
        PluginLinkEntity pluginLinkEntity = pluginLinkEntityManager.findPluginLinkForPluginKeyAndScope(pluginKey, existingWorkspace.getId(), "workspace");
        // Unlike RemovePrivilegeCmd, an absent link is an error here, so calling the command twice
        // fails the second time.
        if (pluginLinkEntity == null) {
            throw new FlowableObjectNotFoundException("Workspace " + workspaceId + " is not linked with plugin " + pluginKey);
        }

        pluginLinkEntityManager.delete(pluginLinkEntity);

        return null;
    }
}
