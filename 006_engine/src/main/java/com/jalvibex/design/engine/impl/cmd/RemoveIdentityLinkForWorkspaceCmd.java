package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityLinkEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Deletes identity links of one type between a single user or group and a workspace, using the
 * scope type "workspace". The workspace is identified by tenant id and workspace key, which are
 * handed to the superclass and resolved by the inherited findWorkspace. The static forUser and
 * forGroup factories validate the principal, and execute checks the type before looking anything
 * up.
 */
public class RemoveIdentityLinkForWorkspaceCmd extends NeedsWorkspaceCmd implements Command<Void> {
    
    protected String userId;
    protected String groupId;
    protected String type;

    /**
     * The constructor is protected; the factories set exactly one of userId or groupId and pass
     * null for the other.
     */
    protected RemoveIdentityLinkForWorkspaceCmd(String userId, String groupId, String tenantId, String workspaceKey, String type) {
        super(tenantId, workspaceKey);
        this.userId = userId;
        this.groupId = groupId;
        this.type = type;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // This repeats the factory check for callers that use the constructor directly with both
        // values null.
        if (StringUtils.isEmpty(userId) && StringUtils.isEmpty(groupId)) {
            throw new FlowableIllegalArgumentException("userId and groupId are both empty");
        }
        
        if (StringUtils.isEmpty(type)) {
            throw new FlowableIllegalArgumentException("type is empty");
        }
        
        // The workspace is resolved only after the argument checks pass.
        WorkspaceEntity workspace = findWorkspace(commandContext);
        
        DesignEngineConfiguration designEngineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        DesignIdentityLinkEntityManager identityLinkEntityManager = designEngineConfiguration.getEntityManagers().getIdentityLinkEntityManager();
        // The deletion uses the resolved workspace's id, not the key, so links are scoped to that
        // specific workspace row together with the "workspace" scope type.
        identityLinkEntityManager.deleteScopeIdentityLink(workspace.getId(), "workspace", userId, groupId, type);
        
        return null;
    }

    /**
     * The link type is not checked here; execute rejects an empty type.
     */
    public static RemoveIdentityLinkForWorkspaceCmd forUser(String userId, String tenantId, String workspaceKey, String type) {
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }
        
        return new RemoveIdentityLinkForWorkspaceCmd(userId, null, tenantId, workspaceKey, type);
    }

    public static RemoveIdentityLinkForWorkspaceCmd forGroup(String groupId, String tenantId, String workspaceKey, String type) {
        if (StringUtils.isEmpty(groupId)) {
            throw new FlowableIllegalArgumentException("groupId is empty");
        }
        
        return new RemoveIdentityLinkForWorkspaceCmd(null, groupId, tenantId, workspaceKey, type);
    }
}
