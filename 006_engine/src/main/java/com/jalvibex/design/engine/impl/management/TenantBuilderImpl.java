/*
 * Creates a tenant record. Callers set an optional name and description fluently, then save() runs
 * the builder itself as a command, so the existence check and the insert happen inside one command
 * context. Creating a tenant whose id already exists fails instead of overwriting it.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.Tenant;
import com.jalvibex.design.engine.api.management.TenantBuilder;
import com.jalvibex.design.engine.impl.persistence.entity.TenantEntity;
import com.jalvibex.design.engine.impl.persistence.entity.TenantEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class TenantBuilderImpl implements TenantBuilder, Command<TenantEntity> {

    protected final String tenantId;
    protected final CommandExecutor commandExecutor;
    protected String name;
    protected String description;

    public TenantBuilderImpl(String tenantId, CommandExecutor commandExecutor) {
        // The id is checked at construction, so an empty id fails before any command runs.
        if (StringUtils.isEmpty(tenantId)) {
            throw new FlowableIllegalArgumentException("tenantId is empty");
        }
        this.tenantId = tenantId;

        this.commandExecutor = commandExecutor;
    }

    @Override
    public TenantBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public TenantBuilder description(String description) {
        this.description = description;
        return this;
    }

    @Override
    public Tenant save() {
        // The builder is its own command, and execute reads the fields as they are at this moment.
        return commandExecutor.execute(this);
    }

    @Override
    public TenantEntity execute(CommandContext commandContext) {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        TenantEntityManager tenantEntityManager = engineConfiguration.getEntityManagers().getTenantEntityManager();

        TenantEntity existingTenant = tenantEntityManager.findById(tenantId);
        if (existingTenant != null) {
            // Duplicate ids are rejected, not updated; TenantSetupBuilderImpl checks for an
            // existing tenant first and only builds one when none is found.
            throw new FlowableIllegalArgumentException("Tenant with the id " + tenantId + " already exists");
        }

        TenantEntity tenant = tenantEntityManager.create();
        tenant.setId(tenantId);
        tenant.setName(name);
        tenant.setDescription(description);
        // The creation time comes from the engine clock, so a configured clock controls it.
        tenant.setCreatedAt(engineConfiguration.getClock().getCurrentTime());
        tenantEntityManager.insert(tenant);

        return tenant;

    }
}
