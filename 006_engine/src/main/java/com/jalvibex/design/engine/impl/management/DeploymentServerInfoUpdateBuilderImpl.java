/*
 * Replaces the stored fields of one existing deployment server info record. The id is fixed at
 * construction and the setters collect new values. save() runs this builder as a command whose
 * execute() loads the record by id, fails if it is missing, overwrites seven fields and writes the
 * record back.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.DeploymentServerInfo;
import com.jalvibex.design.engine.api.management.DeploymentServerInfoUpdateBuilder;
import com.jalvibex.design.engine.impl.persistence.entity.DeploymentServerInfoEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DeploymentServerInfoEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class DeploymentServerInfoUpdateBuilderImpl implements DeploymentServerInfoUpdateBuilder, Command<DeploymentServerInfoEntity> {

    protected final CommandExecutor commandExecutor;

    /**
     * Fixed at construction; it is used only to find the record and is never written.
     */
    protected String id;
    protected String name;
    protected String tenantId;
    protected String deploymentTenantId;
    protected String baseServerAddress;
    protected String authenticationType;
    protected String userInfo;
    protected String secret;

    public DeploymentServerInfoUpdateBuilderImpl(String id, CommandExecutor commandExecutor) {
        // StringUtils.isEmpty is true for both null and "", so either value fails here before any
        // lookup is attempted.
        if (StringUtils.isEmpty(id)) {
            throw new FlowableIllegalArgumentException("id is empty");
        }
        this.id = id;
        this.commandExecutor = commandExecutor;
    }

    @Override
    public DeploymentServerInfoUpdateBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public DeploymentServerInfoUpdateBuilder tenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    @Override
    public DeploymentServerInfoUpdateBuilder deploymentTenantId(String deploymentTenantId) {
        this.deploymentTenantId = deploymentTenantId;
        return this;
    }

    @Override
    public DeploymentServerInfoUpdateBuilder baseServerAddress(String baseServerAddress) {
        this.baseServerAddress = baseServerAddress;
        return this;
    }

    @Override
    public DeploymentServerInfoUpdateBuilder authenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
        return this;
    }

    @Override
    public DeploymentServerInfoUpdateBuilder userInfo(String userInfo) {
        this.userInfo = userInfo;
        return this;
    }

    @Override
    public DeploymentServerInfoUpdateBuilder secret(String secret) {
        this.secret = secret;
        return this;
    }

    @Override
    public DeploymentServerInfo save() {
        return commandExecutor.execute(this);
    }

    @Override
    public DeploymentServerInfoEntity execute(CommandContext commandContext) {
        DesignEngineConfiguration configuration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        DeploymentServerInfoEntityManager entityManager = configuration.getEntityManagers().getDeploymentServerInfoEntityManager();
        // The lookup happens in the command context when save() runs, so the record must exist at
        // that point, not when the builder was made.
        DeploymentServerInfoEntity existingDeploymentServerInfo = entityManager.findById(id);
        // A missing record raises FlowableObjectNotFoundException naming DeploymentServerInfo; for
        // example, id "x" gives "Deployment server info with id x not found".
        if (existingDeploymentServerInfo == null) {
            throw new FlowableObjectNotFoundException("Deployment server info with id " + id + " not found", DeploymentServerInfo.class);
        }
        // Every field is written, including those never set, so any setter left uncalled stores
        // null. scopeId and scopeType are not on this builder and keep their loaded values. For
        // example, calling only name("n") leaves the record with name n and null in the other six
        // fields.
        existingDeploymentServerInfo.setName(name);
        existingDeploymentServerInfo.setTenantId(tenantId);
        existingDeploymentServerInfo.setDeploymentTenantId(deploymentTenantId);
        existingDeploymentServerInfo.setBaseServerAddress(baseServerAddress);
        existingDeploymentServerInfo.setAuthenticationType(authenticationType);
        existingDeploymentServerInfo.setUserInfo(userInfo);
        existingDeploymentServerInfo.setSecret(secret);
        // The record is written back only after all fields are set, and the same loaded entity is
        // returned to save().
        entityManager.update(existingDeploymentServerInfo);
        return existingDeploymentServerInfo;
    }
}
