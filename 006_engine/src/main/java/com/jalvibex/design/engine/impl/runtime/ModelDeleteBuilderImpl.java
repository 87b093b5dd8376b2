/*
 * Deletes a model as one command, and can also delete its child models and undeploy an app model.
 * The fluent setters only record options, and delete() passes the builder itself to the command
 * executor, which calls execute with a command context. execute loads the model with its tags and,
 * for non-package models, relinks their parents to a same-key model in a shared workspace. It then
 * removes the model's relations, tag counts, history and package revisions, and walks child ids
 * breadth-first. The tenant tag list is loaded at most once and carried through every deletion, so
 * relation counts drop cumulatively.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelDeleteBuilder;
import com.jalvibex.design.engine.api.runtime.ModelQuery;
import com.jalvibex.design.engine.impl.persistence.cache.ModelRelationSession;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelHistoryEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class ModelDeleteBuilderImpl implements ModelDeleteBuilder, Command<Void> {

    protected final CommandExecutor commandExecutor;

    /**
     * Required; it is checked both in the setter and again in execute, because execute can run
     * without the setter ever being called.
     */
    protected String modelId;
    /**
     * Read only in the child walk, for a child whose parents are not all among its own children;
     * there it decides whether the link from this package to that child is removed.
     */
    protected String packageId;
    /**
     * When false the child queue stays empty, so only the requested model is deleted.
     */
    protected boolean deleteChildModels;
    /**
     * Allowed only for app models; execute checks this before anything is removed.
     */
    protected boolean undeployApp;
    /**
     * Passed as is to the app undeployer; it may be null.
     */
    protected String undeployConfiguration;

    public ModelDeleteBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public ModelDeleteBuilder modelId(String modelId) {
        if (modelId == null) {
            throw new FlowableIllegalArgumentException("modelId is null");
        }
        this.modelId = modelId;
        return this;
    }

    public ModelDeleteBuilder packageId(String packageId) {
        if (packageId == null) {
            throw new FlowableIllegalArgumentException("packageId is null");
        }
        this.packageId = packageId;
        return this;
    }

    @Override
    public ModelDeleteBuilder deleteChildModels() {
        this.deleteChildModels = true;
        return this;
    }

    public ModelDeleteBuilder undeployApp() {
        this.undeployApp = true;
        return this;
    }

    /**
     * Setting a configuration, even null, also turns on undeployApp.
     */
    public ModelDeleteBuilder undeployConfiguration(String configuration) {
        this.undeployConfiguration = configuration;
        undeployApp();
        return this;
    }

    @Override
    public void delete() {
        // The builder is the command, so execute runs with the options set so far inside the
        // executor's command context.
        commandExecutor.execute(this);
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Repeats the setter check because a builder used without modelId(...) reaches execute
        // with a null id.
        if (modelId == null) {
            throw new FlowableIllegalArgumentException("modelId is null");
        }

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);

        ModelEntityManager modelEntityManager = engineConfiguration.getEntityManagers().getModelEntityManager();
        // Loaded with tags because the tag relation counts are lowered before the entity is
        // deleted.
        ModelEntity model = modelEntityManager.findByIdWithTags(modelId);
        if (model == null) {
            throw new FlowableObjectNotFoundException("Model " + modelId + " does not exist", Model.class);
        }

        // Validated before any change, so a non-app model with undeployApp set fails with nothing
        // removed.
        if (undeployApp && !ModelType.app.matches(model)) {
            throw new FlowableIllegalArgumentException("It is only allowed to use undeployApp when deleting an app");
        }

        ModelHistoryEntityManager modelHistoryEntityManager = engineConfiguration.getEntityManagers().getModelHistoryEntityManager();

        ModelRelationSession relationSession = commandContext.getSession(ModelRelationSession.class);

        Map<String, ModelEntity> modelCache;
        Queue<String> childModelIdsToProcess;

        // The cache holds entities with tags, keyed by id, for models likely to be deleted, so
        // most children need no second load.
        if (deleteChildModels) {
            modelCache = createModelCache(model, engineConfiguration);
            // Child ids must be read here, because the root's relations to its children are
            // removed further down and would no longer be found.
            childModelIdsToProcess = new LinkedList<>(relationSession.findChildModelIds(model.getId()));
        } else {
            modelCache = Collections.emptyMap();
            childModelIdsToProcess = new LinkedList<>();
        }

        // Kept in a local because it is used again in the child walk to decide whether packaged
        // children of this package may go.
        boolean isPackage = PackageType.isPackageModel(model);
        if (!isPackage) {
            Workspace sharedWorkspace = engineConfiguration.getSharedWorkspaceProvider().findSharedWorkspaceForWorkspaceId(model.getWorkspaceId());

            // When the shared workspace is the model's own workspace there is nothing to relink
            // to, so this step is skipped.
            if (sharedWorkspace != null && !Objects.equals(sharedWorkspace.getId(), model.getWorkspaceId())) {
                // The parents of the deleted model are linked to the model with the same key and type
                // in the shared workspace, if such a model exists
                Model sharedWorkspaceModel = modelEntityManager.findModelByKeyTypeAndWorkspaceId(
                    model.getKey(), model.getModelType(), sharedWorkspace.getId()
                );

                if (sharedWorkspaceModel != null) {
                    // Parent ids are read before the relations are removed; for a model in
                    // workspace W whose shared workspace is S, each parent found in W gets a
                    // relation to the S model with the same key and type.
                    Collection<String> parentModelIds = relationSession.findParentModelIds(model.getId());
                    if (!parentModelIds.isEmpty()) {
                        // Only the parents in the workspace of the deleted model are linked
                        List<ModelEntity> parentModelEntities = modelEntityManager
                            .findModelsByIdsAndWorkspace(parentModelIds, model.getWorkspaceId());

                        for (ModelEntity parentModel : parentModelEntities) {
                            relationSession.createRelation(parentModel, sharedWorkspaceModel);
                        }
                    }
                }
            }
        }

        // Remove the relations to the child models
        relationSession.removeModelRelationsForParentModel(model);

        // Remove custom component id to relation if the deleted model is form or page
        if (ModelType.form.matches(model) || ModelType.page.matches(model)) {
            // Forms and pages also carry custom component relations, which are removed by model
            // id.
            engineConfiguration.getEntityManagers()
                .getCustomComponentModelRelationEntityManager()
                .deleteModelRelationsByModelId(model.getId());
        }

        // Null is passed as the tag list so that the helper loads the tenant's tags only if this
        // model has any; the returned list is reused for each child.
        List<ModelTagEntity> existingModelTagsInTenant = removeExistingModelTagsIfNeeded(
            model,
            null,
            model.getTenantId(),
            engineConfiguration
        );

        // Delete model and history model regardless it's a package or not
        modelEntityManager.delete(model);
        // History rows are removed by model id after the entity itself.
        modelHistoryEntityManager.deleteModelsByModelId(model.getId());

        // Delete package revisions
        if (PackageType.isPackageModel(model)) {
            // Only package models have revisions to remove.
            engineConfiguration.getEntityManagers().getPackageRevisionEntityManager().deletePackageRevisionsByPackageModelId(model.getId());
        }

        // Entered only when deleteChildModels was set and the root had children.
        if (!childModelIdsToProcess.isEmpty()) {

            // processedModelIds stops a model from being evaluated twice while its parent set is
            // unchanged; deletedModelIds stops a deleted model from being handled again.
            Set<String> processedModelIds = new HashSet<>();
            Set<String> deletedModelIds = new HashSet<>();

            // The root is put in both sets so that a cycle leading back to it is skipped.
            processedModelIds.add(model.getId());
            deletedModelIds.add(model.getId());

            while (!childModelIdsToProcess.isEmpty()) {
                // poll takes ids in FIFO order, so the walk is breadth-first.
                String modelIdToProcess = childModelIdsToProcess.poll();

                // add returns false for an id already processed, so duplicates in the queue are
                // skipped.
                if (processedModelIds.add(modelIdToProcess) && !deletedModelIds.contains(modelIdToProcess)) {

                    Collection<String> childModelIds = relationSession.findChildModelIds(modelIdToProcess);
                    // Grandchildren are queued even if this model is kept; each is judged later by
                    // its own parents.
                    childModelIdsToProcess.addAll(childModelIds);

                    boolean shouldDeleteModel;
                    Collection<String> parentModelIds = relationSession.findParentModelIds(modelIdToProcess);
                    // No parents remain, for example because its only parent was deleted earlier
                    // and that parent's relations were removed.
                    if (parentModelIds.isEmpty()) {
                        shouldDeleteModel = true;
                    } else if (childModelIds.containsAll(parentModelIds)) {
                        Collection<String> packageModelIds = relationSession.findPackageModelIdsForChildModel(modelIdToProcess);
                        if (packageModelIds.isEmpty()) {
                            shouldDeleteModel = true;
                        } else if (packageModelIds.size() == 1) {
                            shouldDeleteModel = packageModelIds.contains("none") ||
                                    (isPackage && packageModelIds.contains(model.getId()));
                        } else {
                            // Two or more packages keep the model.
                            shouldDeleteModel = false;
                        }
                    } else {
                        // Not all parents are child models. Only the relation to the given package id
                        // is considered here
                        if (packageId != null && parentModelIds.contains(packageId)) {
                            if (parentModelIds.size() == 1) {
                                // Parents {P} with packageId P gives true, so the model is
                                // deleted.
                                shouldDeleteModel = parentModelIds.contains(packageId);
                            } else {
                                // If there are other parent models than the one being deleted, we must be careful
                                // Not to remove any parent models for which we are not removing model packaged by the package
                                Collection<String> packageModelIds = relationSession.findPackageModelIdsForChildModel(modelIdToProcess);
                                // Example: parents {P, A}, packages {P}, packageId P; A is the
                                // only non-package parent, and the link P to model is removed
                                // unless A itself is packaged by P.
                                if (parentModelIds.containsAll(packageModelIds)) {
                                    List<String> nonPackageModelIds = parentModelIds.stream().filter(id -> !packageModelIds.contains(id)).toList();
                                    boolean removeLinkBetweenPackageIdAndCurrentModel = true;

                                    // If any non-package parent belongs to the same package, the
                                    // package still needs this model through that parent, so the
                                    // link is kept.
                                    for (String parentModelId : nonPackageModelIds) {
                                        Collection<String> parentPackageModelIds = relationSession.findPackageModelIdsForChildModel(parentModelId);
                                        if (parentPackageModelIds.contains(packageId)) {
                                            removeLinkBetweenPackageIdAndCurrentModel = false;
                                            break;
                                        }
                                    }

                                    if (removeLinkBetweenPackageIdAndCurrentModel) {
                                        // Both ends are loaded; a missing one throws and aborts
                                        // the whole command.
                                        ModelEntity parentModel = modelEntityManager.findById(packageId);
                                        if (parentModel == null) {
                                            throw new FlowableObjectNotFoundException("packageId with id " + packageId + " does not exist", Model.class);
                                        }

                                        ModelEntity childModel = modelEntityManager.findById(modelIdToProcess);
                                        if (childModel == null) {
                                            throw new FlowableObjectNotFoundException("childModel with id " + modelIdToProcess + " does not exist", Model.class);
                                        }

                                        // Remove the relationship between the package and the current model
                                        ModelRelationSession modelRelationSession = commandContext.getSession(ModelRelationSession.class);
                                        modelRelationSession.removeRelation(parentModel, childModel);
                                    }
                                }

                                // Even when the package link is removed, the model is kept because
                                // other parents still reference it.
                                shouldDeleteModel = false;
                            }
                        } else {
                            shouldDeleteModel = false;
                        }
                    }

                    if (shouldDeleteModel) {
                        // Falls back to a load with tags for models the cache query did not
                        // return.
                        ModelEntity modelToDelete = modelCache.get(modelIdToProcess);
                        if (modelToDelete == null) {
                            modelToDelete = modelEntityManager.findByIdWithTags(modelIdToProcess);
                        }

                        // This model's children are removed from the processed set so that they
                        // can be judged again, since their parent set changes when this model's
                        // relations are removed.
                        processedModelIds.removeAll(childModelIds);
                        // Remove the relations to the child models
                        relationSession.removeModelRelationsForParentModel(modelToDelete);

                        // Remove custom component id to relation if the deleted model is form or page
                        if (ModelType.form.matches(modelToDelete) || ModelType.page.matches(modelToDelete)) {
                            engineConfiguration.getEntityManagers()
                                .getCustomComponentModelRelationEntityManager()
                                .deleteModelRelationsByModelId(modelToDelete.getId());
                        }

                        // The same tenant list is passed along, and the root's tenant id is used
                        // for every child.
                        existingModelTagsInTenant = removeExistingModelTagsIfNeeded(
                            modelToDelete,
                            existingModelTagsInTenant,
                            model.getTenantId(),
                            engineConfiguration
                        );

                        modelEntityManager.delete(modelToDelete);
                        modelHistoryEntityManager.deleteModelsByModelId(modelToDelete.getId());
                        // Marked deleted so that later queue entries for this id are skipped.
                        deletedModelIds.add(modelToDelete.getId());
                    }
                }
            }
        }

        if (undeployApp) {
            // Runs after all deletions and gets the root model entity.
            engineConfiguration.getAppUnDeployer().undeployApp(model, undeployConfiguration);
        }

        return null;
    }

    /**
     * For each tag on the model, finds the tenant tag with the same id, lowers its relation count
     * by one and deletes it when the count reaches zero. A model without tags returns the input
     * list unchanged, possibly still null, so the tenant query waits until a tagged model appears.
     * Counts are changed on the shared entities, so a tag with count 2 on two deleted models ends
     * at 0 and is deleted on the second one.
     */
    protected List<ModelTagEntity> removeExistingModelTagsIfNeeded(Model model,
        List<ModelTagEntity> existingModelTags,
        String tenantId,
        DesignEngineConfiguration engineConfiguration) {

        Collection<ModelTag> modelTags = model.getTags();
        if (modelTags != null && !modelTags.isEmpty()) {
            ModelTagEntityManager tagEntityManager = engineConfiguration.getEntityManagers().getModelTagEntityManager();

            List<ModelTagEntity> existingModelTagsInTenant;

            // Reuse the tags of the tenant if they were already loaded
            if (existingModelTags != null) {
                existingModelTagsInTenant = existingModelTags;
            } else {
                // If tags were not forwarded then the list is null
                existingModelTagsInTenant = tagEntityManager.findModelTagsByTenantIdWithRelationCount(tenantId);
            }

            // Check which tags does exist to decrease relation count and delete tag if needed
            for (ModelTag modelTag : modelTags) {
                for (ModelTagEntity existingTag : existingModelTagsInTenant) {
                    // Tags are matched by id; a model tag with no match in the tenant list is
                    // skipped.
                    if (modelTag.getId().equals(existingTag.getId())) {
                        // If model will be deleted then the relation count will decrease
                        existingTag.setRelationCount(existingTag.getRelationCount() - 1);
                        // The deleted tag stays in the list, so the same object would be
                        // decremented below zero if another model still pointed to it.
                        if (existingTag.getRelationCount() == 0) {
                            tagEntityManager.delete(existingTag);
                        }

                        // Stops at the first match because tag ids are compared one to one.
                        break;
                    }
                }
            }

            return existingModelTagsInTenant;
        }

        return existingModelTags;
    }

    /**
     * Builds an id-to-entity map for the models most likely to be deleted: the package's models
     * when deleting a package, otherwise only the direct children.
     */
    protected Map<String, ModelEntity> createModelCache(ModelEntity modelToDelete, DesignEngineConfiguration engineConfiguration) {
        ModelQuery query;
        if (PackageType.isPackageModel(modelToDelete)) {
            query = engineConfiguration.getModelService()
                .createModelQuery()
                .packageModelId(modelToDelete.getId());
        } else {
            // This might not cover all possible deleted models. That is because
            // we can only know if a model will be deleted when we have processed all the parents
            // We can only use this cache in cases where we know for sure the model is indeed deleted
            query = engineConfiguration.getModelService()
                .createModelQuery()
                .parentModelId(modelToDelete.getId());
        }

        // includeTags loads tags so that tag counts can be adjusted without loading each entity
        // again, and each result is cast to ModelEntity.
        return query
            .includeTags()
            .list()
            .stream()
            .collect(Collectors.toMap(
                BaseModel::getId,
                m -> (ModelEntity) m
            ));
    }
}
