/*
 * Collects the settings for a new model generation through chained setters, then save runs the
 * builder itself as a command through the command executor. Inside the command, the workspace is
 * resolved from the tenant and workspace key, and an optional package model is resolved within
 * that workspace. A new entity is then created, given a generated id, filled from the builder
 * fields and timestamps, and inserted. The setters only store values, so all validation happens at
 * save time. The builder keeps its state after save, so a second save inserts another record with
 * a new id.
 */
package com.jalvibex.design.engine.impl.generation;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.generation.ModelGeneration;
import com.jalvibex.design.engine.api.generation.ModelGenerationBuilder;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.WorkspaceUtil;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

/**
 * One object serves as both the public builder and the command, so it holds the input and also
 * does the work inside the command context.
 */
public class ModelGenerationBuilderImpl implements ModelGenerationBuilder, Command<ModelGenerationEntity> {

    protected final CommandExecutor commandExecutor;

    /**
     * workspaceKey and tenantId are required at save time. packageKey is optional, but when it is
     * given packageType must be given too.
     */
    protected String workspaceKey;
    protected String packageKey;
    protected PackageType packageType;
    protected String name;
    protected String prompt;
    protected String status;
    protected String generationType;
    protected String scopeType;
    /**
     * tenantId is used only to find the workspace and is not copied onto the generation entity.
     */
    protected String tenantId;

    public ModelGenerationBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public ModelGenerationBuilder workspaceKey(String workspaceKey) {
        this.workspaceKey = workspaceKey;
        return this;
    }

    @Override
    public ModelGenerationBuilder packageKey(String packageKey) {
        this.packageKey = packageKey;
        return this;
    }

    @Override
    public ModelGenerationBuilder packageType(PackageType packageType) {
        this.packageType = packageType;
        return this;
    }

    @Override
    public ModelGenerationBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public ModelGenerationBuilder prompt(String prompt) {
        this.prompt = prompt;
        return this;
    }

    @Override
    public ModelGenerationBuilder status(String status) {
        this.status = status;
        return this;
    }

    @Override
    public ModelGenerationBuilder generationType(String generationType) {
        this.generationType = generationType;
        return this;
    }

    @Override
    public ModelGenerationBuilder scopeType(String scopeType) {
        this.scopeType = scopeType;
        return this;
    }

    @Override
    public ModelGenerationBuilder tenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    @Override
    public ModelGeneration save() {
        // Runs execute through the executor, which supplies the command context. Validation errors
        // from execute come out here before any entity is created.
        return commandExecutor.execute(this);
    }

    @Override
    public ModelGenerationEntity execute(CommandContext commandContext) {
        // Workspace and package are resolved before the entity exists, so a missing tenant,
        // workspace key or package type fails early.
        Workspace workspace = determineWorkspace(commandContext);
        Model packageModel = determinePackage(commandContext, workspace);

        DesignEngineConfiguration designEngineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelGenerationEntityManager entityManager = designEngineConfiguration.getEntityManagers().getModelGenerationEntityManager();
        ModelGenerationEntity modelGeneration = entityManager.create();
        // The id comes from the engine's id generator, not from the caller.
        modelGeneration.setId(designEngineConfiguration.getIdGenerator().getNextId());
        modelGeneration.setWorkspace(workspace);
        // Without a package key, determinePackage returns null and the package is simply not set.
        if (packageModel != null) {
            modelGeneration.setPackage(packageModel);
        }
        modelGeneration.setName(name);
        modelGeneration.setStatus(status);
        modelGeneration.setPrompt(prompt);
        modelGeneration.setGenerationType(generationType);
        modelGeneration.setScopeType(scopeType);
        // Created and last-updated share one clock reading, so a fresh record shows no later
        // update.
        modelGeneration.setCreated(designEngineConfiguration.getClock().getCurrentTime());
        modelGeneration.setLastUpdated(modelGeneration.getCreated());

        entityManager.insert(modelGeneration);

        return modelGeneration;
    }

    /**
     * Both tenantId and workspaceKey must be non-null. What happens for an unknown workspace is
     * decided by WorkspaceUtil.findWorkspace.
     */
    protected Workspace determineWorkspace(CommandContext commandContext) {
        if (tenantId == null) {
            throw new FlowableIllegalArgumentException("tenantId has to be provided");
        }

        if (workspaceKey == null) {
            throw new FlowableIllegalArgumentException("workspaceKey has to be provided");
        }

        return WorkspaceUtil.findWorkspace(tenantId, workspaceKey, commandContext);
    }

    /**
     * Returns null when no package key is set, which means the generation is not tied to a
     * package. A package key without a package type is rejected. Otherwise the model is looked up
     * by key, by the model type derived from the package type, and by the workspace id.
     */
    protected Model determinePackage(CommandContext commandContext, Workspace workspace) {
        if (packageKey == null) {
            return null;
        }

        if (packageType == null) {
            throw new FlowableIllegalArgumentException("packageType has to be provided");
        }

        ModelEntity packageModel = CommandContextUtil.getModelEntityManager(commandContext)
                .findModelByKeyTypeAndWorkspaceId(packageKey, packageType.modelType(), workspace.getId());

        // The found model must pass PackageType.isPackageModel. If it does not, the error reports
        // it as not found in this workspace, naming the package type and key.
        if (!PackageType.isPackageModel(packageModel)) {
            throw new FlowableObjectNotFoundException(packageType + " model with key " + packageKey 
                    + " does not exist in workspace " + workspace.getKey(),
                    Model.class);
        }

        return packageModel;
    }

}
