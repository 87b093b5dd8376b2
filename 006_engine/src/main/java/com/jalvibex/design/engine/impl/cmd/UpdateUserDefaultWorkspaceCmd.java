/*
 * Sets or clears a user's default workspace, which is stored as a named identity info entry per
 * user and tenant whose value is a workspace key. Instances come from the two factories: forUpdate
 * requires a key, forRemove passes null, and execute branches on whether a key is present. Setting
 * creates the entry on first use and updates it afterwards. Clearing deletes the entry if one
 * exists.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityInfoEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityInfoEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.WorkspaceUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class UpdateUserDefaultWorkspaceCmd implements Command<Void> {
    
    /**
     * Fixed name used both to look up the existing entry and to create a new one.
     */
    protected static final String DEFAULT_WORKSPACE_INFO_NAME = "__flowableDefaultWorkspace";
    
    protected String userId;
    protected String tenantId;
    protected String workspaceKey;
    
    /**
     * The constructor is protected, so forUpdate and forRemove are the public ways to build one.
     */
    protected UpdateUserDefaultWorkspaceCmd(String userId, String tenantId, String workspaceKey) {
        this.userId = userId;
        this.tenantId = tenantId;
        this.workspaceKey = workspaceKey;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }
        
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        
        DesignIdentityInfoEntityManager identityInfoEntityManager = engineConfiguration.getEntityManagers().getIdentityInfoEntityManager();
        
        // The lookup happens before branching because both the remove path and the set path depend
        // on whether an entry already exists.
        DesignIdentityInfoEntity existingDefaultWorkspaceInfo = identityInfoEntityManager.findIdentityInfoByUserIdTenantIdAndName(
                        userId, tenantId, DEFAULT_WORKSPACE_INFO_NAME);
        
        // An empty key means remove, and clearing when no entry exists does nothing.
        if (StringUtils.isEmpty(workspaceKey)) {
            if (existingDefaultWorkspaceInfo != null) {
                identityInfoEntityManager.delete(existingDefaultWorkspaceInfo);
            }
            
        } else {
            
            // The workspace is resolved by tenant and key before anything is written, and a new
            // entry stores the resolved workspace's key.
            WorkspaceEntity workspace = WorkspaceUtil.findWorkspace(tenantId, workspaceKey, commandContext);
            if (existingDefaultWorkspaceInfo == null) {
                DesignIdentityInfoEntity infoEntity = identityInfoEntityManager.create(DEFAULT_WORKSPACE_INFO_NAME, workspace.getKey());
                infoEntity.setUserId(userId);
                infoEntity.setUpdateTime(commandContext.getClock().getCurrentTime());
                infoEntity.setTenantId(tenantId);
                identityInfoEntityManager.insert(infoEntity);
            } else {
                // An existing entry is updated with the key as passed and gets a fresh update time
                // from the command clock.
                identityInfoEntityManager.updateWithValue(existingDefaultWorkspaceInfo, workspaceKey);
                existingDefaultWorkspaceInfo.setUpdateTime(commandContext.getClock().getCurrentTime());
            }
        }
        
        return null;
    }
    
    /**
     * An empty key is rejected here because execute would treat it as a removal.
     */
    public static UpdateUserDefaultWorkspaceCmd forUpdate(String userId, String tenantId, String workspaceKey) {
        if (StringUtils.isEmpty(workspaceKey)) {
            throw new FlowableIllegalArgumentException("workspaceKey is empty");
        }
        
        return new UpdateUserDefaultWorkspaceCmd(userId, tenantId, workspaceKey);
    }
    
    /**
     * A null key makes execute take the removal branch.
     */
    public static UpdateUserDefaultWorkspaceCmd forRemove(String userId, String tenantId) {
        return new UpdateUserDefaultWorkspaceCmd(userId, tenantId, null);
    }

}
