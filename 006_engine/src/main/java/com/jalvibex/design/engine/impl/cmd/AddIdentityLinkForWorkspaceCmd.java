package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityLinkEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityLinkEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * adds an identity link for workspace
 *
 */
public class AddIdentityLinkForWorkspaceCmd extends NeedsWorkspaceCmd implements Command<Void> {

    protected String userId;
    protected String groupId;
    protected String type;

    /**
     * Protected: forUser and forGroup set exactly one of userId and groupId. execute only needs
     * one of them to be non-empty.
     */
    protected AddIdentityLinkForWorkspaceCmd(String userId, String groupId, String tenantId, String workspaceKey, String type) {
        super(tenantId, workspaceKey);
        this.userId = userId;
        this.groupId = groupId;
        this.type = type;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The type is checked at execution, not in the factories, so an empty type fails only when
        // the command runs.
        if (StringUtils.isEmpty(userId) && StringUtils.isEmpty(groupId)) {
            throw new FlowableIllegalArgumentException("userId and groupId are both empty");
        }
        if (StringUtils.isEmpty(type)) {
            throw new FlowableIllegalArgumentException("type is empty");
        }

        // The workspace is resolved from the tenant id and workspace key given to the constructor.
        // Its id becomes the link scope.
        WorkspaceEntity workspace = findWorkspace(commandContext);
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        DesignIdentityLinkEntityManager identityLinkEntityManager = engineConfiguration.getEntityManagers().getIdentityLinkEntityManager();

        // No duplicate check is made, so repeating the command inserts another link.
        DesignIdentityLinkEntity link = identityLinkEntityManager.create();
        link.setUserId(userId);
        link.setGroupId(groupId);
        link.setScopeId(workspace.getId());
        // Scope type "workspace" must match the workspace id set as scope id.
        link.setScopeType("workspace");
        link.setType(type);

        identityLinkEntityManager.insert(link);

        return null;
    }

    public static AddIdentityLinkForWorkspaceCmd forUser(String userId, String tenantId, String workspaceKey, String type) {
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }

        return new AddIdentityLinkForWorkspaceCmd(userId, null, tenantId, workspaceKey, type);
    }
    
    public static AddIdentityLinkForWorkspaceCmd forGroup(String groupId, String tenantId, String workspaceKey, String type) {
        if (StringUtils.isEmpty(groupId)) {
            throw new FlowableIllegalArgumentException("groupId is empty");
        }

        return new AddIdentityLinkForWorkspaceCmd(null, groupId, tenantId, workspaceKey, type);
    }
}
