package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.persistence.entity.DesignPrivilegeMappingEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignPrivilegeMappingEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Deletes the privilege mapping for a single user or group. The forUser and forGroup factories
 * validate the principal, and execute checks the privilege name. If no mapping exists, the command
 * does nothing instead of failing.
 */
public class RemovePrivilegeCmd implements Command<Void> {
    
    protected String userId;
    protected String groupId;
    protected String privilege;

    /**
     * The constructor is protected; the factories set exactly one of userId or groupId.
     */
    protected RemovePrivilegeCmd(String userId, String groupId, String privilege) {
        this.userId = userId;
        this.groupId = groupId;
        this.privilege = privilege;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // This guards against direct construction with neither principal.
        if (StringUtils.isEmpty(userId) && StringUtils.isEmpty(groupId)) {
            throw new FlowableIllegalArgumentException("userId and groupId are both empty");
        }
        
        if (StringUtils.isEmpty(privilege)) {
            throw new FlowableIllegalArgumentException("privilege is empty");
        }
        
        DesignPrivilegeMappingEntityManager privilegeMappingEntityManager = CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers().getPrivilegeMappingEntityManager();
        DesignPrivilegeMappingEntity privilegeMappingEntity;
        
        // When both userId and groupId are set, userId wins; the group lookup runs only if userId
        // is empty.
        if (StringUtils.isNotEmpty(userId)) {
            privilegeMappingEntity = privilegeMappingEntityManager.findByUserAndPrivilege(userId, privilege);
        } else {
            privilegeMappingEntity = privilegeMappingEntityManager.findByGroupAndPrivilege(groupId, privilege);
        }
        
        // A missing mapping is not an error here, unlike the not-found exceptions thrown by the
        // plugin-link removal.
        if (privilegeMappingEntity != null) {
            privilegeMappingEntityManager.delete(privilegeMappingEntity);
        }
        
        return null;
    }

    /**
     * The privilege name is checked later, in execute.
     */
    public static RemovePrivilegeCmd forUser(String userId, String privilege) {
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }
        
        return new RemovePrivilegeCmd(userId, null, privilege);
    }

    public static RemovePrivilegeCmd forGroup(String groupId, String privilege) {
        if (StringUtils.isEmpty(groupId)) {
            throw new FlowableIllegalArgumentException("groupId is empty");
        }
        
        return new RemovePrivilegeCmd(null, groupId, privilege);
    }
}
