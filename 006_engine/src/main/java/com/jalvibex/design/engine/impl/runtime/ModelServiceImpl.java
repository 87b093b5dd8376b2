/*
 * Serves as the public entry point for model operations in the design engine, built on the
 * configuration and command executor inherited from CommonEngineServiceImpl. Queries come from the
 * entity managers held by the configuration. Builders, exporters, importers, validators and
 * similar helpers are created new on each call and given the command executor. State-changing
 * operations are each wrapped in a command and run through that executor. The palette key update
 * is the exception: it calls its utility directly.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.ModelTagQuery;
import com.jalvibex.design.engine.api.data.VariableExtractor;
import com.jalvibex.design.engine.api.management.DesignIdentityLink;
import com.jalvibex.design.engine.api.runtime.AppExporter;
import com.jalvibex.design.engine.api.runtime.AppPublishConfigurationQuery;
import com.jalvibex.design.engine.api.runtime.AppPublisher;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelBuilder;
import com.jalvibex.design.engine.api.runtime.ModelCloner;
import com.jalvibex.design.engine.api.runtime.ModelDeleteBuilder;
import com.jalvibex.design.engine.api.runtime.ModelExporter;
import com.jalvibex.design.engine.api.runtime.ModelImporter;
import com.jalvibex.design.engine.api.runtime.ModelQuery;
import com.jalvibex.design.engine.api.runtime.ModelRelationQuery;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.runtime.ModelUpdateBuilder;
import com.jalvibex.design.engine.api.runtime.PackageExporter;
import com.jalvibex.design.engine.api.runtime.PackageMover;
import com.jalvibex.design.engine.api.validation.ModelValidator;
import com.jalvibex.design.engine.impl.clone.ModelClonerImpl;
import com.jalvibex.design.engine.impl.cmd.AddIdentityLinkForModelCmd;
import com.jalvibex.design.engine.impl.cmd.AddModelRelationCmd;
import com.jalvibex.design.engine.impl.cmd.CopyRevisionIntoPackageCmd;
import com.jalvibex.design.engine.impl.cmd.CopyRevisionIntoWorkspaceCmd;
import com.jalvibex.design.engine.impl.cmd.CreateModelTagCmd;
import com.jalvibex.design.engine.impl.cmd.DeleteModelTagCmd;
import com.jalvibex.design.engine.impl.cmd.FindIdentityLinksForModelCmd;
import com.jalvibex.design.engine.impl.cmd.LockModelCmd;
import com.jalvibex.design.engine.impl.cmd.RefreshPackageModelRelationsCmd;
import com.jalvibex.design.engine.impl.cmd.RemoveIdentityLinkForModelCmd;
import com.jalvibex.design.engine.impl.cmd.RemoveModelRelationCmd;
import com.jalvibex.design.engine.impl.cmd.SetModelTagNameCmd;
import com.jalvibex.design.engine.impl.cmd.StarModelCmd;
import com.jalvibex.design.engine.impl.cmd.UnStarModelCmd;
import com.jalvibex.design.engine.impl.cmd.UnlockModelCmd;
import com.jalvibex.design.engine.impl.cmd.UpdateModelKeyCmd;
import com.jalvibex.design.engine.impl.data.VariableExtractorImpl;
import com.jalvibex.design.engine.impl.export.ModelExporterImpl;
import com.jalvibex.design.engine.impl.move.PackageMoverImpl;
import com.jalvibex.design.engine.impl.publish.AppPublishConfigurationManager;
import com.jalvibex.design.engine.impl.publish.AppPublishConfigurationQueryImpl;
import com.jalvibex.design.engine.impl.publish.AppPublisherImpl;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.design.engine.impl.validation.ModelValidatorImpl;

import java.util.List;

import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;

public class ModelServiceImpl extends CommonEngineServiceImpl<DesignEngineConfiguration> implements ModelService {
    
    /**
     * The configuration passed here supplies both the configuration field and the command executor
     * that the methods below use.
     */
    public ModelServiceImpl(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public ModelQuery createModelQuery() {
        // Query creation is delegated to the model entity manager from the configuration; nothing
        // touches the store until the returned query is executed.
        return configuration.getEntityManagers().getModelEntityManager().createModelQuery();
    }
    
    /**
     * Each call returns a fresh builder holding the command executor, so builder state is never
     * shared between callers. The update, delete, mover, exporter and cloner factories below work
     * the same way.
     */
    public ModelBuilder createModelBuilder() {
        return new ModelBuilderImpl(commandExecutor);
    }
    
    public ModelUpdateBuilder createModelUpdateBuilder() {
        return new ModelUpdateBuilderImpl(commandExecutor);
    }
    
    public ModelDeleteBuilder createModelDeleteBuilder() {
        return new ModelDeleteBuilderImpl(commandExecutor);
    }
    
    public ModelImporter createModelImporter() {
        // Besides the executor, the importer gets the object mapper, the configured scoped
        // importers and a reference back to this service.
        return new ModelImporterImpl(commandExecutor, configuration.getObjectMapper(), configuration.getScopedModelImporters(), this);
    }

    /**
     * Kept for the older AppExporter type. It builds the same PackageExporterImpl as
     * createPackageExporter, so the two factories behave identically.
     */
    @Deprecated
    public AppExporter createAppExporter() {
        return new PackageExporterImpl(commandExecutor);
    }
    
    @Override
    public PackageExporter createPackageExporter() {
        return new PackageExporterImpl(commandExecutor);
    }
    
    public AppPublisher createAppPublisher() {
        return new AppPublisherImpl(configuration);
    }
    
    public AppPublishConfigurationQuery createAppPublishConfigurationQuery() {
        AppPublishConfigurationManager manager = configuration.getAppPublishConfigurationManager();
        // A configured publish configuration manager takes precedence. When none is set, the
        // default query implementation is built from the configuration.
        return manager != null ? manager.createAppPublishConfigurationQuery() : new AppPublishConfigurationQueryImpl(configuration);
    }
    
    public PackageMover createPackageMover() {
        return new PackageMoverImpl(commandExecutor);
    }
    
    public ModelExporter createModelExporter() {
        return new ModelExporterImpl(commandExecutor);
    }
    
    public ModelCloner createModelCloner() {
        return new ModelClonerImpl(commandExecutor);

    }
    
    @Override
    public ModelRelationQuery createModelRelationQuery() {
        return configuration.getEntityManagers().getModelRelationEntityManager().createModelRelationQuery();
    }

    @Override
    public void addModelRelation(String parentModelId, String childModelId) {
        // The relation add and remove operations each run as a single command through the
        // executor, so each is carried out inside the executor's command context.
        commandExecutor.execute(new AddModelRelationCmd(parentModelId, childModelId));
    }

    @Override
    public void removeModelRelation(String parentModelId, String childModelId) {
        commandExecutor.execute(new RemoveModelRelationCmd(parentModelId, childModelId));
    }
    
    @Override
    public List<DesignIdentityLink> findModelIdentityLinks(String modelId) {
        return commandExecutor.execute(new FindIdentityLinksForModelCmd(modelId));
    }

    @Override
    public void addUserAccessToModel(String modelId, String userId, String accessType) {
        // Parameter order differs between this method and the command factory: the method takes
        // the model id first, but forUser takes the user id first. The group and remove variants
        // below swap the same way, so keep the swap when editing them.
        commandExecutor.execute(AddIdentityLinkForModelCmd.forUser(userId, modelId, accessType));
    }

    @Override
    public void removeUserAccessToModel(String modelId, String userId, String accessType) {
        commandExecutor.execute(RemoveIdentityLinkForModelCmd.forUser(userId, modelId, accessType));
    }

    @Override
    public void addGroupAccessToModel(String modelId, String groupId, String accessType) {
        commandExecutor.execute(AddIdentityLinkForModelCmd.forGroup(groupId, modelId, accessType));
    }

    @Override
    public void removeGroupAccessToModel(String modelId, String groupId, String accessType) {
        commandExecutor.execute(RemoveIdentityLinkForModelCmd.forGroup(groupId, modelId, accessType));
    }
    
    @Override
    public ModelTagQuery createModelTagQuery() {
        return configuration.getEntityManagers().getModelTagEntityManager().createModelTagQuery();
    }

    @Override
    public ModelTag createModelTag(String name, String tenantId) {
        return commandExecutor.execute(new CreateModelTagCmd(name, tenantId));
    }

    @Override
    public void setModelTagName(String modelTagId, String name) {
        commandExecutor.execute(new SetModelTagNameCmd(modelTagId, name));
    }

    @Override
    public void deleteModelTag(String modelTagId) {
        commandExecutor.execute(new DeleteModelTagCmd(modelTagId));
    }
    
    @Override
    public Model lockModel(String modelId, String lockUserId) {
        // Returns the Model produced by the lock command.
        return commandExecutor.execute(new LockModelCmd(modelId, lockUserId));
    }

    @Override
    public void unlockModel(String modelId, String lockUserId) {
        // The false flag marks a normal unlock on behalf of lockUserId. forceUnlockModel instead
        // passes a null user and true, so the forced path names no lock owner.
        commandExecutor.execute(new UnlockModelCmd(modelId, lockUserId, false));
    }

    @Override
    public void forceUnlockModel(String modelId) {
        commandExecutor.execute(new UnlockModelCmd(modelId, null, true));
    }
    
    @Override
    public void starModel(String userId, String modelId) {
        commandExecutor.execute(new StarModelCmd(userId, modelId));
    }
    
    @Override
    public void unstarModel(String userId, String modelId) {
        commandExecutor.execute(new UnStarModelCmd(userId, modelId));
    }
    
    @Override
    public void updateModelKey(String modelId, String newModelKey) {
        commandExecutor.execute(new UpdateModelKeyCmd(modelId, newModelKey));
    }
    
    @Override
    public ModelValidator createModelValidator() {
        return new ModelValidatorImpl(commandExecutor);
    }
    
    @Override
    public VariableExtractor createVariableExtractor() {
        return new VariableExtractorImpl(commandExecutor);
    }

    /**
     * Both copy operations return the Model their command produces. They differ only in the
     * command class and in whether a package or a workspace id is the target.
     */
    @Override
    public Model copyRevisionIntoPackage(String revisionId, String packageId) {
        return commandExecutor.execute(new CopyRevisionIntoPackageCmd(revisionId, packageId));
    }

    @Override
    public Model copyRevisionIntoWorkspace(String revisionId, String workspaceId) {
        return commandExecutor.execute(new CopyRevisionIntoWorkspaceCmd(revisionId, workspaceId));
    }

    @Override
    public void changePaletteDefinitionKeyIfNeeded(Model model) {
        // Runs outside the command executor, calling the utility directly with the configured
        // palette repository service, so no command context is opened here.
        PaletteUtil.changePaletteDefinitionKeyIfNeeded(model, configuration.getPaletteRepositoryService());
    }
    
    @Override
    public void refreshPackageModelRelations(String packageModelId) {
        // The refresh is delegated to one command keyed by the package model id.
        commandExecutor.execute(new RefreshPackageModelRelationsCmd(packageModelId));
    }
}
