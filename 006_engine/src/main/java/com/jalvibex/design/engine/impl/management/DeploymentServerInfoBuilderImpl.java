/*
 * Builds and stores a new deployment server info record. The setters only collect values on this
 * object. save() passes the builder itself as a command to the command executor, whose execute()
 * creates the entity, gives it a fresh id, copies every collected field and inserts it. Fields
 * that were never set are stored as null.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.DeploymentServerInfo;
import com.jalvibex.design.engine.api.management.DeploymentServerInfoBuilder;
import com.jalvibex.design.engine.impl.persistence.entity.DeploymentServerInfoEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DeploymentServerInfoEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

/**
 * Acts as both the fluent builder and the command that persists it, so the values set before
 * save() are exactly the ones execute() reads.
 */
public class DeploymentServerInfoBuilderImpl implements DeploymentServerInfoBuilder, Command<DeploymentServerInfoEntity> {

    /**
     * Runs this builder as a command; it is supplied at construction and used only by save().
     */
    protected final CommandExecutor commandExecutor;

    protected String scopeId;
    protected String scopeType;
    protected String name;
    protected String tenantId;
    protected String deploymentTenantId;
    protected String baseServerAddress;
    protected String authenticationType;
    protected String userInfo;
    protected String secret;

    public DeploymentServerInfoBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public DeploymentServerInfoBuilder scopeId(String scopeId) {
        this.scopeId = scopeId;
        return this;
    }

    @Override
    public DeploymentServerInfoBuilder scopeType(String scopeType) {
        this.scopeType = scopeType;
        return this;
    }

    @Override
    public DeploymentServerInfoBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public DeploymentServerInfoBuilder tenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    @Override
    public DeploymentServerInfoBuilder deploymentTenantId(String deploymentTenantId) {
        this.deploymentTenantId = deploymentTenantId;
        return this;
    }

    @Override
    public DeploymentServerInfoBuilder baseServerAddress(String baseServerAddress) {
        this.baseServerAddress = baseServerAddress;
        return this;
    }

    @Override
    public DeploymentServerInfoBuilder authenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
        return this;
    }

    @Override
    public DeploymentServerInfoBuilder userInfo(String userInfo) {
        this.userInfo = userInfo;
        return this;
    }

    @Override
    public DeploymentServerInfoBuilder secret(String secret) {
        this.secret = secret;
        return this;
    }

    @Override
    public DeploymentServerInfo save() {
        // Returns the entity produced by execute() inside the executor's command context, typed as
        // DeploymentServerInfo. Calling save() twice inserts two records, each with its own id.
        return commandExecutor.execute(this);
    }

    @Override
    public DeploymentServerInfoEntity execute(CommandContext commandContext) {
        // The configuration comes from the command context rather than from the builder, so
        // execute() needs the context that save() obtains from the executor.
        DesignEngineConfiguration configuration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        DeploymentServerInfoEntityManager entityManager = configuration.getEntityManagers().getDeploymentServerInfoEntityManager();
        DeploymentServerInfoEntity deploymentServerInfo = entityManager.create();
        // The id always comes from the engine's id generator; the builder offers no way to set it.
        deploymentServerInfo.setId(configuration.getIdGenerator().getNextId());
        deploymentServerInfo.setScopeId(scopeId);
        deploymentServerInfo.setScopeType(scopeType);
        deploymentServerInfo.setName(name);
        deploymentServerInfo.setTenantId(tenantId);
        deploymentServerInfo.setDeploymentTenantId(deploymentTenantId);
        deploymentServerInfo.setBaseServerAddress(baseServerAddress);
        deploymentServerInfo.setAuthenticationType(authenticationType);
        deploymentServerInfo.setUserInfo(userInfo);
        deploymentServerInfo.setSecret(secret);
        // The record is inserted only after all fields are copied, so the entity manager receives
        // it complete.
        entityManager.insert(deploymentServerInfo);
        return deploymentServerInfo;
    }
}
