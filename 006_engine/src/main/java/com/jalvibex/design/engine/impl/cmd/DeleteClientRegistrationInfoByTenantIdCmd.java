/*
 * Deletes all client registration info entries of a tenant in one call to the entity manager. An
 * empty tenant id is rejected. The command itself does no lookup and raises no not-found error.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeleteClientRegistrationInfoByTenantIdCmd implements Command<Void> {

    protected final String tenantId;

    public DeleteClientRegistrationInfoByTenantIdCmd(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(tenantId)) {
            throw new FlowableIllegalArgumentException("tenantId is empty");
        }

        CommandContextUtil.getDesignClientRegistrationInfoEntityManager(commandContext).deleteByTenantId(tenantId);

        return null;
    }
}
