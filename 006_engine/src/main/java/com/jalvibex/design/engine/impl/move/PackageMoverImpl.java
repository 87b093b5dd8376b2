/*
 * Moves a package model and every model of that package into another workspace, as one engine
 * command. The builder methods record the package id, the target workspace and two optional
 * strategies, and move() hands this object to the command executor, which calls execute. execute
 * validates the input and splits the package's models into those moved in place and those cloned
 * because they have relations across package boundaries. It then checks shared workspaces, plugin
 * links and key clashes, moves the package model, moves or clones the child models, and finally
 * rebuilds the model relations. A MovePackageCache held in a field carries state between these
 * steps. It is created once per instance and never reset, so one instance serves one move.
 */
package com.jalvibex.design.engine.impl.move;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.PackageMover;
import com.jalvibex.design.engine.impl.cmd.SetModelTagsForModelAndTenantId;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.management.SharedWorkspaceProvider;
import com.jalvibex.design.engine.impl.persistence.cache.ModelRelationSession;
import com.jalvibex.design.engine.impl.persistence.entity.DesignEntityManagers;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelHistoryEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelHistoryEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PluginLinkEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PluginModelRelationEntity;
import com.jalvibex.design.engine.impl.reference.ModelReferenceExtractorService;
import com.jalvibex.design.engine.impl.reference.ModelReferences;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.ModelLockingUtil;
import com.jalvibex.design.engine.impl.util.ModelUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.runtime.Clock;

/**
 * Command that moves a package model and all its models to another workspace.
 */
public class PackageMoverImpl implements PackageMover, Command<Void> {

    /**
     * Runs this object as a command in move(); execute then receives the CommandContext the
     * executor provides.
     */
    protected CommandExecutor commandExecutor;
    protected String packageModelId;
    protected String targetWorkspaceId;
    /**
     * Null means no clash strategy: any model in the target workspace with the same type and key
     * makes the move fail with a conflict.
     */
    protected ClashBehaviourStrategy clashBehaviourStrategy;
    /**
     * Null means no strategy: models that must be cloned because of cross-package relations make
     * validateSharedWorkspaces throw.
     */
    protected MoveStrategy referencedModelsStrategy;
    /**
     * Collects state across the steps of one execute call; later steps read what earlier steps
     * stored.
     */
    protected MovePackageCache modelCache = new MovePackageCache();

    public PackageMoverImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public PackageMover packageModelId(String packageModelId) {
        this.packageModelId = packageModelId;
        return this;
    }

    @Override
    public PackageMover targetWorkspaceId(String targetWorkspaceId) {
        this.targetWorkspaceId = targetWorkspaceId;
        return this;
    }

    @Override
    public PackageMover copyConflictedModels() {
        // Calling the same strategy twice is accepted; only mixing the two move strategies fails,
        // e.g. copyFromSharedWorkspace() followed by copyConflictedModels() throws.
        if (referencedModelsStrategy != null && referencedModelsStrategy != MoveStrategy.copyConflictedModels) {
            throw new FlowableIllegalArgumentException("Cannot combine copyConflictedModels() " + "with " + referencedModelsStrategy + "()");
        }
        referencedModelsStrategy = MoveStrategy.copyConflictedModels;
        return this;
    }

    @Override
    public PackageMover copyFromSharedWorkspace() {
        if (referencedModelsStrategy != null && referencedModelsStrategy != MoveStrategy.copyFromSharedWorkspace) {
            throw new FlowableIllegalArgumentException("Cannot combine copyFromSharedWorkspace() " + "with " + referencedModelsStrategy + "()");
        }
        referencedModelsStrategy = MoveStrategy.copyFromSharedWorkspace;
        return this;
    }

    @Override
    public PackageMover renewKeyOnClash() {
        // Same rule as for the move strategies: the two clash strategies exclude each other, but
        // repeating one is accepted.
        if (clashBehaviourStrategy != null && clashBehaviourStrategy != ClashBehaviourStrategy.renewKeyOnClash) {
            throw new FlowableIllegalArgumentException("Cannot combine renewKeyOnClash() " + "with " + clashBehaviourStrategy + "()");
        }
        clashBehaviourStrategy = ClashBehaviourStrategy.renewKeyOnClash;
        return this;
    }

    @Override
    public PackageMover overwriteOnClash() {
        if (clashBehaviourStrategy != null && clashBehaviourStrategy != ClashBehaviourStrategy.overwriteOnClash) {
            throw new FlowableIllegalArgumentException("Cannot combine overwriteOnClash() " + "with " + clashBehaviourStrategy + "()");
        }
        clashBehaviourStrategy = ClashBehaviourStrategy.overwriteOnClash;
        return this;
    }

    @Override
    public void move() {
        // All work happens in execute, so its lookups, checks and writes run inside the executor's
        // single command context.
        commandExecutor.execute(this);
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Validate input params
        if (StringUtils.isEmpty(packageModelId)) {
            // A null or empty id is rejected before any lookup or write.
            throw new FlowableIllegalArgumentException("packageModelId has to be provided");
        }

        if (StringUtils.isEmpty(targetWorkspaceId)) {
            throw new FlowableIllegalArgumentException("targetWorkspaceId has to be provided");
        }

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);

        Workspace targetWorkspace = engineConfiguration.getEntityManagers().getWorkspaceEntityManager().findById(targetWorkspaceId);

        if (targetWorkspace == null) {
            throw new FlowableObjectNotFoundException("Target workspace with id " + targetWorkspaceId + " does not exist");
        }

        ModelEntityManager modelEntityManager = engineConfiguration.getEntityManagers().getModelEntityManager();
        // The package is loaded with its tags; validatePackageModel then rejects any model that is
        // not a package with a not-found error.
        ModelEntity packageToMove = modelEntityManager.findByIdWithTags(packageModelId);
        validatePackageModel(packageToMove, targetWorkspace);

        // Looks for a model with the same key and type as the package in the target workspace; the
        // result decides the clash handling in movePackageModel.
        ModelEntity existingAppInWorkspace = modelEntityManager.findModelByKeyTypeAndWorkspaceId(packageToMove.getKey(), packageToMove.getModelType(),
            targetWorkspace.getId(), true);

        // Without a clash strategy, an existing package with the same key aborts the move before
        // anything is written.
        if (!ignoreClash() && existingAppInWorkspace != null) {
            throw new FlowableConflictException(packageToMove.getModelType() + " with key " + packageToMove.getKey() + " already exists in workspace " + targetWorkspace.getKey());
        }

        // Loads every model of the package with tags and content, so that clones and overwrites
        // can copy the JSON content and the tags.
        List<Model> allPackageModels = engineConfiguration.getModelService().createModelQuery().packageModelId(packageModelId).includeTags().includeContent().list();

        ModelRelationSession modelRelationSession = commandContext.getSession(ModelRelationSession.class);
        // Only these direct children are later recorded as package references and get a relation
        // to the package model when relations are rebuilt.
        Collection<String> directChildModelIds = modelRelationSession.findChildModelIds(packageModelId);

        List<ModelEntity> modelsToClone = new ArrayList<>();
        List<ModelEntity> modelsToCopy = new ArrayList<>();

        // Ids of package models that models of other packages point at; a model in this set or the
        // next one is cloned instead of moved.
        Set<String> modelRelationsWithExternalPackages = engineConfiguration.getEntityManagers().getModelRelationEntityManager()
            .findModelIdsWithRelationsFromExternalPackages(packageModelId);

        // Ids of package models that point at models of other packages.
        Set<String> modelIdsWithRelationsToExternalPackages = engineConfiguration.getEntityManagers().getModelRelationEntityManager()
            .findModelIdsRelationsToExternalPackages(packageModelId);

        // With no models in the package, the partitioning, the shared workspace and plugin checks
        // and the clash cache are skipped, and only the package model itself moves.
        if (!allPackageModels.isEmpty()) {
            partitionPackageModelsAndPrepareCache(allPackageModels, modelRelationsWithExternalPackages,
                modelIdsWithRelationsToExternalPackages, modelsToClone, modelsToCopy, directChildModelIds);

            if (!modelsToClone.isEmpty()) {
                // May shrink modelsToClone, and that shrunken list is what
                // handleConflictedModelsReferencedByOurApps receives later.
                validateSharedWorkspaces(engineConfiguration, packageToMove, targetWorkspace, modelsToClone);
            }

            // Runs before any write, so a missing plugin link leaves the package untouched.
            validatePluginCompatibility(targetWorkspace, commandContext);

            // Must follow the partitioning, because the query uses the types and keys that the
            // partitioning put into the cache.
            prepareExistingTargetWorkspaceModelsCache(engineConfiguration, targetWorkspace, packageToMove);
        }

        // The package model is moved first so that modelCache holds it before
        // rebuildModelRelations creates the parent relations to it.
        movePackageModel(packageToMove, existingAppInWorkspace, targetWorkspace, commandContext);

        movePackageModelsToTargetWorkspace(modelsToCopy, targetWorkspace, commandContext);

        // The models in modelsToClone stay in their workspace; copies are created in the target,
        // or clashing target models are updated.
        handleConflictedModelsReferencedByOurApps(modelsToClone, targetWorkspace, commandContext);

        // Remove the old child relations of the package model, they are rebuilt below
        modelRelationSession.removeModelRelationsForParentModel(packageToMove);

        // Delete the now invalid package revisions if renewed keys
        if (clashBehaviourStrategy == ClashBehaviourStrategy.renewKeyOnClash && modelCache.hasRenewedKeys()) {
            // Runs even when only a child model's key was renewed; when the package key itself was
            // renewed, movePackageModel has already deleted these revisions.
            engineConfiguration.getEntityManagers().getPackageRevisionEntityManager().deletePackageRevisionsByPackageModelId(packageToMove.getId());
        }

        // Rebuild all model relations with new keys
        rebuildModelRelations(engineConfiguration.getModelReferenceExtractorService(), engineConfiguration.getEntityManagers().getModelHistoryEntityManager(),
            modelRelationSession);

        return null;
    }

    /**
     * Collects the plugin keys used by any model of the package and removes every key linked to
     * the target workspace through a "workspace" scoped link; any key left over aborts the move
     * and is listed in the message. For example, models that use plugins A and B, moved to a
     * workspace linked only to B, fail with A named.
     */
    protected void validatePluginCompatibility(Workspace targetWorkSpace, CommandContext commandContext) {
        DesignEntityManagers entityManagers = CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers();
        // The cache was filled during partitioning; an empty set means there is no model whose
        // plugin use needs checking.
        if (modelCache.getAllModelIdsOfPackageToMove().isEmpty()) {
            // No models to move
            return;
        }
        List<PluginModelRelationEntity> pluginModelsRelations = entityManagers.getPluginModelRelationEntityManager()
            .findModelRelationsByModelIds(modelCache.getAllModelIdsOfPackageToMove());
        if (pluginModelsRelations.isEmpty()) {
            // Not using any plugin models
            return;
        }
        List<PluginLinkEntity> targetWorkspaceLinks = entityManagers.getPluginLinkEntityManager()
            .findPluginLinkForScope(targetWorkSpace.getId(), "workspace");

        // A set, so a plugin used by several models is listed only once.
        Set<String> usedPluginKeys = new HashSet<>();
        for (PluginModelRelationEntity pluginModelRelation : pluginModelsRelations) {
            usedPluginKeys.add(pluginModelRelation.getPluginKey());
        }
        // Remove all plugins that are linked with the target workspace
        for (PluginLinkEntity targetWorkspacePluginLink : targetWorkspaceLinks) {
            usedPluginKeys.remove(targetWorkspacePluginLink.getPluginKey());
        }

        if (!usedPluginKeys.isEmpty()) {
            throw new FlowableConflictException(
                "A plugin model is used in some of the models you want to move. Link the target workspace to the following plugins:" + String.join(", ", usedPluginKeys));
        }
    }

    /**
     * Records every model id, then sends each model that has relations to or from external
     * packages into modelsToClone and every other model into modelsToCopy. Direct children are
     * also recorded as package references by type and key, and every model is recorded by type and
     * key for the clash query. The casts rely on the query returning ModelEntity instances.
     */
    protected void partitionPackageModelsAndPrepareCache(List<Model> allPackageModels,
        Set<String> modelRelationsWithExternalPackages, Set<String> modelIdsWithRelationsToExternalPackages,
        List<ModelEntity> modelsToClone, List<ModelEntity> modelsToCopy, Collection<String> allDirectPackageModelIds) {
        if (!allPackageModels.isEmpty()) {
            for (Model model : allPackageModels) {
                modelCache.addModelIdOfPackageToMove(model.getId());
                if (modelRelationsWithExternalPackages.contains(model.getId()) || modelIdsWithRelationsToExternalPackages.contains(model.getId())) {
                    modelsToClone.add((ModelEntity) model);
                } else {
                    modelsToCopy.add((ModelEntity) model);
                }
                if (allDirectPackageModelIds.contains(model.getId())) {
                    modelCache.addPackageReference(model.getModelType(), model.getKey());
                }
                modelCache.addModelOfPackage(model.getModelType(), model.getKey());
            }
        }
    }

    /**
     * Two checks: the model must be a package model, otherwise it is reported as not found, and
     * the target workspace's allowed package type must map to the same model type as the package.
     */
    protected void validatePackageModel(ModelEntity packageToMove, Workspace targetWorkSpace) {
        if (!PackageType.isPackageModel(packageToMove)) {
            throw new FlowableObjectNotFoundException("Package with id " + packageModelId + " does not exist");
        }

        // The target workspace has to allow the type of the package
        if (targetWorkSpace.getAllowedPackageType().modelType() != packageToMove.getModelType()) {
            throw new FlowableIllegalArgumentException("Workspace " + targetWorkSpace.getKey() + " does not allow packages of type " + packageToMove.getModelType());
        }

    }

    /**
     * Finds the target workspace models whose type and key match any model of the package. Without
     * a clash strategy any match aborts the move; otherwise each match is stored in the cache by
     * type and key, so the partitioning by clash can later find the existing model to overwrite or
     * avoid.
     */
    protected void prepareExistingTargetWorkspaceModelsCache(DesignEngineConfiguration engineConfiguration,
        Workspace targetWorkSpace, ModelEntity packageToMove) {
        List<ModelEntity> clashingTargetWorkspaceModels = engineConfiguration.getEntityManagers().getModelEntityManager()
            .findModelsByModelTypesKeysAndWorkspaceId(modelCache.getPackageModels(), targetWorkSpace.getId(), true);

        if (!ignoreClash() && !clashingTargetWorkspaceModels.isEmpty()) {
            throw new FlowableConflictException(
                "Workspace " + targetWorkSpace.getKey() + " already contains models with keys of the moved " + packageToMove.getModelType());
        }

        // A later match with the same type and key replaces an earlier one in the cache.
        for (ModelEntity clashingTargetWorkspaceModel : clashingTargetWorkspaceModels) {
            modelCache.addExistingTargetWorkspaceModel(clashingTargetWorkspaceModel);
        }
    }

    /**
     * Mutates modelsToClone. When source and target share the same shared workspace, models living
     * in it are removed from the list; they are then neither cloned nor moved, because they are
     * also absent from modelsToCopy. Any remaining candidate requires one of the two move
     * strategies. Under copyConflictedModels, a model from the source's shared workspace still
     * fails when the target has no shared workspace or a different one. copyFromSharedWorkspace
     * skips that loop, so such models are cloned.
     */
    protected void validateSharedWorkspaces(DesignEngineConfiguration engineConfiguration, ModelEntity packageToMove,
        Workspace targetWorkSpace, List<ModelEntity> modelsToClone) {
        Workspace originalWorkspace = engineConfiguration.getEntityManagers()
            .getWorkspaceEntityManager().findById(packageToMove.getWorkspaceId());

        SharedWorkspaceProvider sharedWorkspaceProvider = engineConfiguration.getSharedWorkspaceProvider();
        Workspace targetSharedWorkspace = sharedWorkspaceProvider.findSharedWorkspaceForWorkspaceId(targetWorkSpace.getId());
        Workspace orginalSharedWorkspace = sharedWorkspaceProvider.findSharedWorkspaceForWorkspaceId(originalWorkspace.getId());

        // Models of the shared workspace don't need to be cloned if original and target shared workspaces are the same
        if (orginalSharedWorkspace != null && targetSharedWorkspace != null && StringUtils.equals(orginalSharedWorkspace.getId(), targetSharedWorkspace.getId())) {
            // The lambda captures orginalSharedWorkspace, which the null check above guarantees is
            // set.
            modelsToClone.removeIf(model -> model.getWorkspaceId().equals(orginalSharedWorkspace.getId()));
        }

        if (!modelsToClone.isEmpty()) {
            // A null strategy lands here, so cross-package relations without a chosen strategy are
            // a conflict.
            if (!(referencedModelsStrategy == MoveStrategy.copyConflictedModels || referencedModelsStrategy == MoveStrategy.copyFromSharedWorkspace)) {
                throw new FlowableConflictException("Moving " + packageToMove.getModelType() + " with key " + packageToMove.getKey()
                    + " is not possible. There are model relations between the " + packageToMove.getModelType() + " and other " + packageToMove.getModelType() + "s");
            }

            // Only copyConflictedModels reaches the shared workspace checks below.
            if (referencedModelsStrategy != MoveStrategy.copyFromSharedWorkspace) {
                for (ModelEntity model : modelsToClone) {
                    // If there is a original workspace with shared workspace but the target workspace has no shared workspace then moving is not possible
                    if (targetSharedWorkspace == null && orginalSharedWorkspace != null && model.getWorkspaceId().equals(orginalSharedWorkspace.getId())) {
                        throw new FlowableConflictException(
                            "Moving " + packageToMove.getModelType() + " with key " + packageToMove.getKey() + " is not possible. Models of " + originalWorkspace.getKey() +
                                "'s shared workspace are referenced by the " + packageToMove.getModelType() + " you want to move. Use the copyFromSharedWorkspace strategy to create a copy of models from the shared workspace in the target workspace.");
                    }
                    // If there is a original workspace with shared workspace and the target workspace has a different shared workspace then moving is not possible
                    if (targetSharedWorkspace != null && orginalSharedWorkspace != null && model.getWorkspaceId().equals(orginalSharedWorkspace.getId()) &&
                        !model.getWorkspaceId().equals(targetSharedWorkspace.getId())) {
                        throw new FlowableConflictException(
                            "Moving " + packageToMove.getModelType() + " with key " + packageToMove.getKey() + " is not possible. The shared workspaces of " +
                                targetWorkSpace.getKey() + " and " + originalWorkspace.getKey() + " are different and models of the shared workspace are referenced by the " + packageToMove.getModelType()
                                + " you want to move. Use the copyFromSharedWorkspace strategy to create a copy of models from the shared workspace in the target workspace.");
                    }
                }
            }
        }
    }

    /**
     * For each changed model, a relation to the cached package model is created if its current
     * type and key are a package reference. When any key was renewed, deleteModelsByModelId is
     * called on the history manager for the model, and the references in its content are rewritten
     * through getNewKeyForOldKey before its relations are recomputed. For example, if process key
     * "order" became "order1", a changed model that referenced "order" now references "order1".
     * Without renewals the relations are recomputed as they are.
     */
    protected void rebuildModelRelations(ModelReferenceExtractorService referenceExtractorService, ModelHistoryEntityManager modelHistoryEntityManager,
        ModelRelationSession modelRelationSession) {

        for (Model model : modelCache.getChangedModels()) {
            // Direct descendants of package model get a relation
            if (modelCache.hasPackageReference(model.getModelType(), model.getKey())) {
                // The package model is either the moved package or, under overwriteOnClash, the
                // existing target package that absorbed it.
                modelRelationSession.createRelation(modelCache.getPackageModel(), model);
            }

            if (modelCache.hasRenewedKeys()) {
                modelHistoryEntityManager.deleteModelsByModelId(model.getId());
                // Update the references of the model to the renewed keys
                ModelReferences modelReferences = referenceExtractorService.extractAndUpdateReferences(model, modelCache::getNewKeyForOldKey);
                modelRelationSession.updateModelRelationsForParentModel(model, modelReferences, null);
            } else {
                modelRelationSession.updateModelRelationsForParentModel(model, null);
            }

        }

    }

    /**
     * Three cases. With renewKeyOnClash, the moved package gets a free key in the target and its
     * revisions are deleted. With overwriteOnClash, the existing target package absorbs the moved
     * one, which is then deleted. Without a clash, the package just changes workspace. In every
     * non-failing case the cache's package model is set for the relation rebuild.
     */
    protected void movePackageModel(ModelEntity packageToMove, ModelEntity existingPackageModel, Workspace targetWorkSpace, CommandContext commandContext) {

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelEntityManager modelEntityManager = engineConfiguration.getEntityManagers().getModelEntityManager();

        if (existingPackageModel != null && clashBehaviourStrategy == ClashBehaviourStrategy.renewKeyOnClash) {
            String oldKey = existingPackageModel.getKey();
            // The new key is searched for the package's own key in the target workspace through
            // ModelUtil.findNewKey.
            String newKey = findNewKey(packageToMove.getKey(), packageToMove.getModelType(), targetWorkSpace, modelEntityManager);
            // The existing model was found by the package's key and type, so this records package
            // key to new key, which is the mapping that reference rewriting needs.
            modelCache.addRenewedKey(oldKey, newKey, existingPackageModel.getModelType());
            packageToMove.setKey(newKey);
            packageToMove.setWorkspace(targetWorkSpace);
            packageToMove.setLastUpdatedBy(Authentication.getAuthenticatedUserId());
            packageToMove.setLastUpdated(commandContext.getClock().getCurrentTime());

            engineConfiguration.getEntityManagers().getPackageRevisionEntityManager().deletePackageRevisionsByPackageModelId(packageToMove.getId());
            modelEntityManager.update(packageToMove);
            modelCache.setPackageModel(packageToMove);
        } else if (existingPackageModel != null && clashBehaviourStrategy == ClashBehaviourStrategy.overwriteOnClash) {
            updatePackageModel(existingPackageModel, packageToMove, modelEntityManager, engineConfiguration.getEntityManagers().getPackageRevisionEntityManager(), commandContext);
        } else {
            // execute already rejects this case before any write; reaching it means a clash with
            // no strategy.
            if (existingPackageModel != null) {
                throw new FlowableConflictException(packageToMove + " with key " + packageToMove.getKey() + " already exists in workspace " + targetWorkSpace.getKey());
            }

            packageToMove.setWorkspace(targetWorkSpace);
            packageToMove.setLastUpdatedBy(Authentication.getAuthenticatedUserId());
            packageToMove.setLastUpdated(engineConfiguration.getClock().getCurrentTime());
            modelCache.setPackageModel(packageToMove);
            modelEntityManager.update(packageToMove);
        }
    }

    /**
     * False when no clash strategy is set, which makes every clash a conflict.
     */
    protected boolean ignoreClash() {
        return (clashBehaviourStrategy == ClashBehaviourStrategy.overwriteOnClash || clashBehaviourStrategy == ClashBehaviourStrategy.renewKeyOnClash);
    }

    /**
     * Splits the models to clone by whether the target already holds a model with the same type
     * and key. Clashing ones go to updateClashingConflictedModels. The others are cloned into the
     * target with their key kept, so the package reference recorded for the original also matches
     * the clone. The originals stay in their workspace.
     */
    protected void handleConflictedModelsReferencedByOurApps(List<ModelEntity> conflictedModelsMap, Workspace targetWorkSpace, CommandContext commandContext) {

        if (conflictedModelsMap.isEmpty()) {
            return;
        }

        List<ModelEntity> modelsWithClash = new ArrayList<>();
        List<ModelEntity> modelsWithoutClash = new ArrayList<>();
        partitionModelsIfClashing(conflictedModelsMap, modelsWithoutClash, modelsWithClash);

        updateClashingConflictedModels(targetWorkSpace, modelsWithClash, commandContext);

        for (ModelEntity model : modelsWithoutClash) {
            ModelEntity clonedModel = cloneReferenceModel(targetWorkSpace, model, commandContext);
            modelCache.addChangedModel(clonedModel);
        }
    }

    /**
     * Under renewKeyOnClash, a clone is created and then given a fresh key, and it inherits a
     * package reference under the new key when the clashing key was one. Under overwriteOnClash,
     * the existing target model takes over the source's content; unlike in
     * movePackageModelsToTargetWorkspace, the source model is not deleted here. Every affected
     * model is added to the changed models for the relation rebuild.
     */
    protected void updateClashingConflictedModels(Workspace targetWorkSpace, List<ModelEntity> clashingModels, CommandContext commandContext) {

        ModelEntityManager modelEntityManager = CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers().getModelEntityManager();
        ModelRelationSession modelRelationSession = commandContext.getSession(ModelRelationSession.class);

        for (ModelEntity model : clashingModels) {

            // Never null for models sent here, because partitionModelsIfClashing used the same
            // cache lookup to classify them.
            ModelEntity existingModel = modelCache.getExistingTargetWorkspaceModel(model.getModelType(), model.getKey());

            if (clashBehaviourStrategy == ClashBehaviourStrategy.renewKeyOnClash) {

                ModelEntity clonedModel = cloneReferenceModel(targetWorkSpace, model, commandContext);
                handleModelRenewKeyOnClash(clonedModel, targetWorkSpace, modelEntityManager, commandContext.getClock(), modelRelationSession);

                // The existing model has the same type and key the clone had before renewal, so
                // this checks whether the original key was a direct child of the package.
                if (modelCache.hasPackageReference(existingModel.getModelType(), existingModel.getKey())) {
                    modelCache.addPackageReference(clonedModel.getModelType(), clonedModel.getKey());
                }
                modelCache.addChangedModel(clonedModel);

            } else if (clashBehaviourStrategy == ClashBehaviourStrategy.overwriteOnClash) {

                overwriteExistingModel(existingModel, model, modelEntityManager, commandContext, modelRelationSession);
                modelCache.addChangedModel(existingModel);

            } else {
                // This should not happen but just to be sure
                throw new FlowableConflictException(model.getModelType() + " with key " + model.getKey() + " already exists in workspace " + targetWorkSpace.getKey());
            }
        }
    }

    /**
     * Replaces the model's key with a free key in the target workspace and records old to new so
     * references can be rewritten later. It then moves the model to the target and saves it, and
     * drops its parent and plugin relations so rebuildModelRelations creates them afresh. It is
     * used both for moved originals and for fresh clones.
     */
    protected void handleModelRenewKeyOnClash(ModelEntity model, Workspace targetWorkspace, ModelEntityManager modelEntityManager, Clock clock,
        ModelRelationSession modelRelationSession) {
        String oldKey = model.getKey();
        String newKey = findNewKey(oldKey, model.getModelType(), targetWorkspace, modelEntityManager);
        modelCache.addRenewedKey(oldKey, newKey, model.getModelType());
        model.setKey(newKey);
        model.setWorkspace(targetWorkspace);
        model.setLastUpdatedBy(Authentication.getAuthenticatedUserId());
        model.setLastUpdated(clock.getCurrentTime());
        modelEntityManager.update(model);

        modelRelationSession.removeModelRelationsForParentModel(model);
        modelRelationSession.removeModelPluginRelationsForModel(model);
    }

    /**
     * Classifies each model by whether the clash cache holds a target model with the same type and
     * key; the output lists are filled, not replaced.
     */
    protected void partitionModelsIfClashing(List<ModelEntity> modelsToPartition, List<ModelEntity> modelsWithoutClash, List<ModelEntity> modelsWithClash) {
        if (modelsToPartition.isEmpty()) {
            return;
        }

        for (ModelEntity model : modelsToPartition) {
            if (modelCache.hasExistingTargetWorkspaceModel(model.getModelType(), model.getKey())) {
                modelsWithClash.add(model);
            } else {
                modelsWithoutClash.add(model);
            }
        }
    }

    /**
     * Creates and inserts a new model in the target workspace with the same key, type, subtype,
     * visibility, tenant and palette settings, version 1 and the name prefixed with "CLONE:".
     * Created and last-updated share one timestamp and user.
     */
    protected ModelEntity cloneReferenceModel(Workspace tarWorkspace, Model referenceModel, CommandContext commandContext) {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelEntityManager modelEntityManager = engineConfiguration.getEntityManagers().getModelEntityManager();

        ModelEntityImpl newModel = (ModelEntityImpl) modelEntityManager.create();

        newModel.setWorkspace(tarWorkspace);
        newModel.setKey(referenceModel.getKey());
        newModel.setVersion(1);
        newModel.setModelType(referenceModel.getModelType());
        newModel.setModelSubType(referenceModel.getModelSubType());
        newModel.setVisibility(referenceModel.getVisibility());
        newModel.setName("CLONE:" + referenceModel.getName());

        newModel.setDescription(referenceModel.getDescription());

        JsonNode modelNode = referenceModel.getModelJsonNode();
        if (modelNode != null) {
            // A deep copy, so that changing the clone's JSON tree in memory does not change the
            // source model's tree.
            modelNode = modelNode.deepCopy();
        }
        newModel.setModelJsonNode(modelNode);
        newModel.setCreated(commandContext.getClock().getCurrentTime());
        newModel.setCreatedBy(Authentication.getAuthenticatedUserId());
        newModel.setLastUpdated(newModel.getCreated());
        newModel.setLastUpdatedBy(newModel.getCreatedBy());
        newModel.setPaletteDefinitionCategory(referenceModel.getPaletteDefinitionCategory());
        newModel.setPaletteDefinitionKey(referenceModel.getPaletteDefinitionKey());
        newModel.setTenantId(referenceModel.getTenantId());
        // Locking is applied before the insert, so the row is stored in its locked state when
        // auto-locking on create is enabled.
        ModelLockingUtil.lockIfAutoLockOnCreateIsEnabled(newModel, engineConfiguration);
        modelEntityManager.insert(newModel);

        // Tags are set after the insert and are passed the new model's id.
        setModelTags(newModel, commandContext, referenceModel.getTags());

        return newModel;
    }

    /**
     * Moves the package's non-cloned models. A clashing model under renewKeyOnClash keeps its row
     * but gets a new key. Under overwriteOnClash, the existing target model absorbs its content
     * and the source row is deleted. A model without a clash changes workspace in place, loses its
     * relations for rebuilding, and its history rows get the new workspace id in one batch call.
     */
    protected void movePackageModelsToTargetWorkspace(List<ModelEntity> packageModels, Workspace targetWorkSpace, CommandContext commandContext) {

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelEntityManager modelEntityManager = engineConfiguration.getEntityManagers().getModelEntityManager();

        List<ModelEntity> clashingModels = new ArrayList<>();
        List<ModelEntity> notClashingModels = new ArrayList<>();
        partitionModelsIfClashing(packageModels, notClashingModels, clashingModels);

        ModelRelationSession modelRelationSession = commandContext.getSession(ModelRelationSession.class);

        // Handle clashing models
        for (ModelEntity model : clashingModels) {

            if (clashBehaviourStrategy == ClashBehaviourStrategy.renewKeyOnClash) {

                // Captured before the renewal changes the key, because the package reference was
                // recorded under the old key.
                String oldKey = model.getKey();
                handleModelRenewKeyOnClash(model, targetWorkSpace, modelEntityManager, commandContext.getClock(), modelRelationSession);
                modelCache.addChangedModel(model);
                if (modelCache.hasPackageReference(model.getModelType(), oldKey)) {
                    modelCache.addPackageReference(model.getModelType(), model.getKey());
                }

            } else if (clashBehaviourStrategy == ClashBehaviourStrategy.overwriteOnClash) {

                ModelEntity existingModel = modelCache.getExistingTargetWorkspaceModel(model.getModelType(), model.getKey());

                overwriteExistingModel(existingModel, model, modelEntityManager, commandContext, modelRelationSession);
                modelCache.addChangedModel(existingModel);

                // The existing target model now carries the content, so the source row is deleted
                // rather than left as a duplicate.
                modelEntityManager.delete(model.getId());

            } else {
                // This should not happen but just to be sure
                throw new FlowableConflictException(model.getModelType() + " with key " + model.getKey() + " already exists in workspace " + targetWorkSpace.getKey());
            }
        }

        // Handle models without clash
        Set<String> notClashingModelIds = new HashSet<>();
        for (ModelEntity model : notClashingModels) {
            notClashingModelIds.add(model.getId());
            model.setWorkspace(targetWorkSpace);
            model.setLastUpdatedBy(Authentication.getAuthenticatedUserId());
            model.setLastUpdated(commandContext.getClock().getCurrentTime());
            modelEntityManager.update(model);
            modelCache.addChangedModel(model);

            modelRelationSession.removeModelRelationsForParentModel(model);
            modelRelationSession.removeModelPluginRelationsForModel(model);

        }

        // Skips the batch history update when every model clashed or there were none.
        if (!notClashingModelIds.isEmpty()) {
            engineConfiguration.getEntityManagers().getModelHistoryEntityManager().updateWorkspaceId(notClashingModelIds, targetWorkSpace.getId());
        }
    }

    /**
     * Overwrites the existing model's content and saves it, then drops the relations of the source
     * model, not of the existing one.
     */
    protected void overwriteExistingModel(ModelEntity existingModel, ModelEntity modelToMove, ModelEntityManager modelEntityManager, CommandContext commandContext,
        ModelRelationSession modelCacheRelationSession) {
        overwriteModel(existingModel, modelToMove, commandContext);
        modelEntityManager.update(existingModel);

        modelCacheRelationSession.removeModelRelationsForParentModel(modelToMove);
        modelCacheRelationSession.removeModelPluginRelationsForModel(modelToMove);
    }

    /**
     * The existing target package takes over the moved package's content and becomes the cache's
     * package model; the moved package's revisions are deleted before the package itself is
     * deleted.
     */
    protected void updatePackageModel(ModelEntity existingPackageModel, ModelEntity packageModelToMove, ModelEntityManager modelEntityManager,
        PackageRevisionEntityManager packageRevisionEntityManager, CommandContext commandContext) {

        overwriteModel(existingPackageModel, packageModelToMove, commandContext);
        modelEntityManager.update(existingPackageModel);
        modelCache.setPackageModel(existingPackageModel);

        packageRevisionEntityManager.deletePackageRevisionsByPackageModelId(packageModelToMove.getId());
        modelEntityManager.delete(packageModelToMove.getId());

    }

    /**
     * Inserts a history snapshot of the existing model before changing it, with a comment naming
     * the existing model's workspace key. It then copies name, description, deep-copied content,
     * palette settings, template flag, SVG, tags and visibility from the source, and raises the
     * version by one, e.g. 3 becomes 4.
     */
    protected void overwriteModel(ModelEntity existingModel, ModelEntity model, CommandContext commandContext) {

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelHistoryEntityManager modelHistoryEntityManager = engineConfiguration.getEntityManagers().getModelHistoryEntityManager();

        ModelHistoryEntity historyCopy = modelHistoryEntityManager.createCopy(existingModel);
        historyCopy.setComment("Moved model to workspace " + existingModel.getWorkspaceKey());
        modelHistoryEntityManager.insert(historyCopy);

        existingModel.setName(model.getName());
        existingModel.setDescription(model.getDescription());
        JsonNode modelNode = model.getModelJsonNode();
        if (modelNode != null) {
            modelNode = modelNode.deepCopy();
        }
        existingModel.setModelJsonNode(modelNode);
        existingModel.setPaletteDefinitionKey(model.getPaletteDefinitionKey());
        existingModel.setPaletteDefinitionCategory(model.getPaletteDefinitionCategory());
        existingModel.setTemplate(model.isTemplate());
        existingModel.setModelSvg(model.getModelSvg());
        existingModel.setVersion(existingModel.getVersion() + 1);
        existingModel.setTags(model.getTags());
        existingModel.setVisibility(model.getVisibility());
        existingModel.setLastUpdated(commandContext.getClock().getCurrentTime());
        existingModel.setLastUpdatedBy(Authentication.getAuthenticatedUserId());

        // Replaces the tags set directly above with the ones returned by the tag command.
        setModelTags(existingModel, commandContext, model.getTags());
    }

    /**
     * Passes the tag names to SetModelTagsForModelAndTenantId for the model's id and tenant and
     * stores the tags it returns; null or empty input leaves the model with an empty tag list.
     */
    protected void setModelTags(ModelEntity model, CommandContext commandContext, Collection<ModelTag> tags) {
        if (tags != null && !tags.isEmpty()) {
            // Setting tags with the command which handles tag creation
            Collection<String> tagNames = tags.stream().map(ModelTag::getName).collect(Collectors.toList());
            Collection<ModelTag> newModelTags = new SetModelTagsForModelAndTenantId(tagNames, model.getId(), model.getTenantId()).execute(commandContext);
            model.setTags(newModelTags);
        } else {
            model.setTags(new ArrayList<>());
        }

    }

    /**
     * Delegates the search for a free key to ModelUtil, scoped to the given workspace's id.
     */
    protected String findNewKey(String existingKey, ModelType modelType, Workspace workspace, ModelEntityManager modelEntityManager) {
        return ModelUtil.findNewKey(existingKey, modelType, workspace.getId(), modelEntityManager);
    }

    /**
     * Set by the builder methods; decides whether models with cross-package relations may be
     * cloned, and whether shared workspace models may be cloned when the shared workspaces differ
     * or the target has none.
     */
    protected enum MoveStrategy {
        copyConflictedModels,
        copyFromSharedWorkspace
    }

    /**
     * Set by the builder methods; decides whether a same-key model in the target is overwritten or
     * the moved model gets a new key.
     */
    protected enum ClashBehaviourStrategy {

        overwriteOnClash,
        renewKeyOnClash

    }

    /**
     * Holds per-move state: model ids, renewed keys, package references, clashing target models,
     * changed models and the resulting package model. The maps are keyed by model type, then by
     * key.
     */
    protected static class MovePackageCache {

        protected Set<String> allModelIdsOfPackageToMove = new HashSet<>();
        /**
         * Null doubles as the flag that no key was renewed; hasRenewedKeys relies on it.
         */
        protected Map<ModelType, Map<String, String>> oldModelKeyToNewModelKey; // Only instantiate when it is needed
        protected Map<ModelType, Collection<String>> packageReferences = new EnumMap<>(ModelType.class);
        protected Map<ModelType, Collection<String>> modelsOfThePackage = new EnumMap<>(ModelType.class);
        /**
         * Filled from the clash query and read when partitioning by clash and when picking the
         * model to overwrite.
         */
        protected Map<ModelType, HashMap<String, ModelEntity>> existingTargetWorkspaceModels = new EnumMap<>(ModelType.class);
        /**
         * Every model whose relations must be rebuilt; a list, so a model added twice is processed
         * twice.
         */
        protected Collection<Model> changedModels = new ArrayList<>();
        protected Model packageModel = null;

        /**
         * Becomes true after the first renewal, even if only one child model's key changed.
         */
        protected boolean hasRenewedKeys() {
            return oldModelKeyToNewModelKey != null;
        }

        protected void addRenewedKey(String oldKey, String newKey, ModelType modelType) {
            if (oldModelKeyToNewModelKey == null) {
                oldModelKeyToNewModelKey = new EnumMap<>(ModelType.class);
            }
            oldModelKeyToNewModelKey.computeIfAbsent(modelType, key -> new HashMap<>()).put(oldKey, newKey);
        }

        /**
         * The key is returned unchanged when it was not renewed. E.g. with process "a" renewed to
         * "a1": process "a" gives "a1", process "b" gives "b", and a case keyed "a" gives "a".
         */
        protected String getNewKeyForOldKey(ModelType modelType, String oldKey) {
            if (oldModelKeyToNewModelKey == null) {
                return oldKey;
            }
            return oldModelKeyToNewModelKey.getOrDefault(modelType, Collections.emptyMap()).getOrDefault(oldKey, oldKey);
        }

        public void addChangedModel(Model model) {
            changedModels.add(model);
        }

        public void addPackageReference(ModelType modelType, String reference) {
            // Insertion-ordered sets per type; adding a key twice has no effect.
            packageReferences.computeIfAbsent(modelType, key -> new LinkedHashSet<>()).add(reference);
        }

        public boolean hasPackageReference(ModelType modelType, String reference) {
            return packageReferences.getOrDefault(modelType, Collections.emptySet()).contains(reference);
        }

        public Collection<Model> getChangedModels() {
            return changedModels;
        }

        public Model getPackageModel() {
            return packageModel;
        }

        public void setPackageModel(Model packageModel) {
            this.packageModel = packageModel;
        }

        public void addExistingTargetWorkspaceModel(ModelEntity model) {
            existingTargetWorkspaceModels.computeIfAbsent(model.getModelType(), key -> new HashMap<>()).put(model.getKey(), model);
        }

        public boolean hasExistingTargetWorkspaceModel(ModelType modelType, String key) {
            // An empty default map keeps the lookup false for types without clashes instead of
            // failing on null.
            return existingTargetWorkspaceModels.getOrDefault(modelType, new HashMap<>()).containsKey(key);
        }

        public ModelEntity getExistingTargetWorkspaceModel(ModelType modelType, String key) {
            return existingTargetWorkspaceModels.getOrDefault(modelType, new HashMap<>()).get(key);
        }

        public void addModelOfPackage(ModelType modelType, String reference) {
            modelsOfThePackage.computeIfAbsent(modelType, key -> new LinkedHashSet<>()).add(reference);
        }

        public Map<ModelType, Collection<String>> getPackageModels() {
            return modelsOfThePackage;
        }

        public void addModelIdOfPackageToMove(String id) {
            allModelIdsOfPackageToMove.add(id);
        }

        public Set<String> getAllModelIdsOfPackageToMove() {
            return allModelIdsOfPackageToMove;
        }
    }
}
