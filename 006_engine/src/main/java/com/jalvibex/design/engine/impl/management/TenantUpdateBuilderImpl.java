/*
 * Stores a new name and description for one existing tenant and writes them when save runs. The
 * builder is also the command it gives to the executor. save passes the builder itself, and
 * execute then runs inside a command context. It looks up the tenant by id, overwrites both fields
 * and updates the tenant through the tenant entity manager. The values are read only inside
 * execute, so name and description must be called before save.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.Tenant;
import com.jalvibex.design.engine.api.management.TenantUpdateBuilder;
import com.jalvibex.design.engine.impl.persistence.entity.TenantEntity;
import com.jalvibex.design.engine.impl.persistence.entity.TenantEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class TenantUpdateBuilderImpl implements TenantUpdateBuilder, Command<TenantEntity> {

    protected final String tenantId;
    protected final CommandExecutor commandExecutor;

    protected String name;
    protected String description;

    public TenantUpdateBuilderImpl(String tenantId, CommandExecutor commandExecutor) {
        // A null or empty id is rejected when the builder is created, so execute never looks up a
        // tenant with one.
        if (StringUtils.isEmpty(tenantId)) {
            throw new FlowableIllegalArgumentException("tenantId is empty");
        }
        this.tenantId = tenantId;
        this.commandExecutor = commandExecutor;
    }

    @Override
    public TenantUpdateBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public TenantUpdateBuilder description(String description) {
        this.description = description;
        return this;
    }

    @Override
    public Tenant save() {
        return commandExecutor.execute(this);
    }

    @Override
    public TenantEntity execute(CommandContext commandContext) {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        TenantEntityManager tenantEntityManager = engineConfiguration.getEntityManagers().getTenantEntityManager();
        TenantEntity tenant = tenantEntityManager.findById(tenantId);
        
        // A missing tenant throws not-found before any field is changed, so nothing is written for
        // an unknown id.
        if (tenant == null) {
            throw new FlowableObjectNotFoundException("Tenant with id " + tenantId + " not found", Tenant.class);
        }
        
        // Both fields are written whether or not their setters were called. For example, calling
        // only name("x") and then save stores "x" as the name and null as the description.
        tenant.setName(name);
        tenant.setDescription(description);
        
        tenantEntityManager.update(tenant);
        
        return tenant;
    }
    
}
