/*
 * Deletes every deployment server info record that matches a scope id and scope type, in one bulk
 * call on the entity manager, after checking that both values are non-empty. Nothing is looked up
 * first, so this command raises no not-found error of its own.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeleteDeploymentServerInfoByScopeIdAndScopeTypeCmd implements Command<Void> {

    protected final String scopeId;
    protected final String scopeType;

    public DeleteDeploymentServerInfoByScopeIdAndScopeTypeCmd(String scopeId, String scopeType) {
        this.scopeId = scopeId;
        this.scopeType = scopeType;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // scopeId is checked before scopeType, so when both are missing the message names scopeId.
        if (StringUtils.isEmpty(scopeId)) {
            throw new FlowableIllegalArgumentException("scopeId is empty");
        }
        if (StringUtils.isEmpty(scopeType)) {
            throw new FlowableIllegalArgumentException("scopeType is empty");
        }
        // The bulk delete decides how many rows match; zero, one or many are all handled by this
        // single call.
        CommandContextUtil.getDeploymentServerInfoEntityManager(commandContext).deleteByScopeIdAndScopeType(scopeId, scopeType);
        return null;
    }
}
