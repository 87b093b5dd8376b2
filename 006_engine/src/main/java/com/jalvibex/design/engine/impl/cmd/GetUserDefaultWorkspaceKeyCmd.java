/*
 * Reads the key of a user's default workspace, which is stored as an identity info entry under a
 * fixed name for the given user and tenant.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityInfoEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityInfoEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetUserDefaultWorkspaceKeyCmd implements Command<String> {

    protected String userId;
    protected String tenantId;

    public GetUserDefaultWorkspaceKeyCmd(String userId, String tenantId) {
        this.userId = userId;
        this.tenantId = tenantId;
    }

    @Override
    public String execute(CommandContext commandContext) {

        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }

        DesignIdentityInfoEntityManager identityInfoEntityManager = CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers().getIdentityInfoEntityManager();
        // __flowableDefaultWorkspace is the fixed entry name; tenantId is not checked, so a null
        // tenant reaches the query as it is.
        DesignIdentityInfoEntity identityInfoEntity = identityInfoEntityManager.findIdentityInfoByUserIdTenantIdAndName(userId, tenantId, "__flowableDefaultWorkspace");
        // No stored entry means the user has no default workspace, which is reported as null
        // rather than as an error.
        if (identityInfoEntity != null) {
            return identityInfoEntity.getValue();
        }

        return null;
    }
}
