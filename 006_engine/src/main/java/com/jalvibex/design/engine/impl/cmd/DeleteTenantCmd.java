/*
 * Deletes one tenant by id. A blank id is rejected, the tenant is loaded so that a missing id
 * gives not-found, and the loaded entity is passed to the tenant entity manager's delete.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.management.Tenant;
import com.jalvibex.design.engine.impl.persistence.entity.TenantEntity;
import com.jalvibex.design.engine.impl.persistence.entity.TenantEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Deletes a tenant; the tenant entity manager removes its workspaces and other data first.
 */
public class DeleteTenantCmd implements Command<Void> {

    protected final String tenantId;

    public DeleteTenantCmd(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // isEmpty covers both null and "", giving an illegal-argument error instead of a lookup.
        if (StringUtils.isEmpty(tenantId)) {
            throw new FlowableIllegalArgumentException("tenantId is empty");
        }

        TenantEntityManager tenantEntityManager = CommandContextUtil.getTenantEntityManager(commandContext);
        TenantEntity tenant = tenantEntityManager.findById(tenantId);
        // A null result means no tenant has this id; the exception names Tenant as the missing
        // type, which sets it apart from the bad-input case above.
        if (tenant == null) {
            throw new FlowableObjectNotFoundException("Tenant with id " + tenantId + " does not exist", Tenant.class);
        }

        // The loaded entity is passed, so delete works on the existing row rather than on a bare
        // id.
        tenantEntityManager.delete(tenant);
        return null;
    }
}
