package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.persistence.entity.DesignPrivilegeMappingEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignPrivilegeMappingEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Adds privileges to a user or group.
 *
 */
public class AddPrivilegeCmd implements Command<Void> {

    protected String userId;
    protected String groupId;
    protected String privilege;

    /**
     * Protected: forUser and forGroup set only one of userId and groupId. execute still handles
     * both being set.
     */
    protected AddPrivilegeCmd(String userId, String groupId, String privilege) {
        this.userId = userId;
        this.groupId = groupId;
        this.privilege = privilege;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(userId) && StringUtils.isEmpty(groupId)) {
            throw new FlowableIllegalArgumentException("userId and groupId are both empty");
        }
        if (StringUtils.isEmpty(privilege)) {
            throw new FlowableIllegalArgumentException("privilege is empty");
        }

        DesignPrivilegeMappingEntityManager entityManager = CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers().getPrivilegeMappingEntityManager();

        // When both ids are set, only the user mapping is looked up, but the insert below stores
        // both ids.
        DesignPrivilegeMappingEntity privilegeMapping = null;
        if (StringUtils.isNotEmpty(userId)) {
            privilegeMapping = entityManager.findByUserAndPrivilege(userId, privilege);
        } else {
            privilegeMapping = entityManager.findByGroupAndPrivilege(groupId, privilege);
        }

        // An existing mapping is left as it is, so adding the same privilege twice creates only
        // one row.
        if (privilegeMapping == null) {
            privilegeMapping = entityManager.create();
            privilegeMapping.setUserId(userId);
            privilegeMapping.setGroupId(groupId);
            privilegeMapping.setPrivilege(privilege);

            entityManager.insert(privilegeMapping);
        }

        return null;
    }

    public static AddPrivilegeCmd forUser(String userId, String privilege) {
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }

        return new AddPrivilegeCmd(userId, null, privilege);
    }

    public static AddPrivilegeCmd forGroup(String groupId, String privilege) {
        if (StringUtils.isEmpty(groupId)) {
            throw new FlowableIllegalArgumentException("groupId is empty");
        }

        return new AddPrivilegeCmd(null, groupId, privilege);
    }
}
