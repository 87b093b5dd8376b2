/*
 * Keeps the parent/child relations between design models, plus each model's plugin and custom
 * component references, with every model relation tagged by the package model it belongs to.
 * Relation lists are read through four per-session maps that are filled lazily from the entity
 * managers. Each insert or delete goes to the entity manager at once, and the same entity is added
 * to or removed from any list already cached. Adding a relation under a package spreads that
 * package id down the child's descendants in a breadth-first walk, and removing one can retag or
 * delete descendant relations. The update methods compare a model's extracted references with its
 * stored relations, removing stale ones and creating missing ones through the same create path.
 */
package com.jalvibex.design.engine.impl.persistence.cache;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelRelation;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentModelRelationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentModelRelationEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelRelationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelRelationEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PluginModelRelationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PluginModelRelationEntityManager;
import com.jalvibex.design.engine.impl.reference.ModelReferences;
import com.jalvibex.design.engine.impl.reference.ModelReferencesImpl;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.ModelUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Holds one command context and the relation lists loaded while it runs; a changed relation only
 * stays consistent with those lists when the change is made here or reported through the
 * removeAll...FromCache methods.
 */
public class ModelRelationSessionImpl implements ModelRelationSession {

    /**
     * Package id for relations whose parent chain reaches no package; when the chain later joins a
     * package, these relations are retagged in place rather than copied.
     */
    protected static final String NONE_PACKAGE_ID = "none";
    /**
     * Removal filter for non-package parents: any relation that is no longer referenced may be
     * deleted.
     */
    protected static final Predicate<ModelRelation> ALWAYS_TRUE_PREDICATE = c -> true;
    /**
     * Removal filter for package parents: only stale relations whose child is a page model are
     * deleted, so other children of a package survive an update of its content.
     */
    protected static final Predicate<ModelRelation> PAGE_RELATION_PREDICATE = c -> ModelType.page.matches(c.getModelType());
    
    /**
     * Source of every entity manager and of the engine configuration used for lookups and writes.
     */
    protected final CommandContext commandContext;
    
    /**
     * Child relations keyed by parent model id; a key present with an empty list means the store
     * was already asked and returned nothing, so it is not queried again.
     */
    protected final Map<String, List<ModelRelationEntity>> modelRelationsByParentModelId = new HashMap<>();
    /**
     * Parent relations keyed by child model id, loaded and kept in step the same way as the
     * parent-keyed map; the same entity can sit in both.
     */
    protected final Map<String, List<ModelRelationEntity>> modelRelationsByChildModelId = new HashMap<>();
    /**
     * Plugin relations keyed by the id of the model holding the reference.
     */
    protected final Map<String, List<PluginModelRelationEntity>> pluginModelRelationsByModelId = new HashMap<>();
    /**
     * Custom component relations keyed by the id of the model holding the reference.
     */
    protected final Map<String, List<CustomComponentModelRelationEntity>> customComponentModelRelationsByModelId = new HashMap<>();
    
    public ModelRelationSessionImpl(CommandContext commandContext) {
        this.commandContext = commandContext;
    }

    @Override
    public void createRelation(Model parentModel, Model childModel) {
        // A package parent pushes its own id into the child's subtree; any other parent passes on
        // the packages it already belongs to.
        if (PackageType.isPackageModel(parentModel)) {
            addRelationToPackageParent(parentModel, childModel);
        } else {
            addRelationToNonPackageParent(parentModel, childModel);
        }
    }
    
    /**
     * Creates the package-to-child relation and, only when it was new, brings the child's
     * descendant relations into the package. For example, adding C to package P while C->D is
     * tagged "none" retags C->D and every relation below D to P in place.
     */
    protected void addRelationToPackageParent(Model parentModel, Model childModel) {
        String packageModelId = parentModel.getId();
        
        boolean relationCreated = createRelationIfNotPresent(parentModel, childModel, packageModelId);

        if (relationCreated) {
            // Get all direct child relations of the child model
            List<ModelRelationEntity> relations = findModelRelationsByParentModelId(childModel.getId());

            // The child is marked visited up front so a relation leading back to it ends the walk
            // there.
            Set<String> processedModelIds = new HashSet<>();
            processedModelIds.add(childModel.getId());

            // If the child relations are in the "none" package and we're adding this to a package,
            // we can change the "none" to our package model id and be done
            if (!relations.isEmpty() && NONE_PACKAGE_ID.equals(relations.get(0).getPackageModelId())) {
                // Only the first direct relation's package is checked; when it is "none", every
                // relation the walk reaches is retagged, whatever package it carries.
                processChildRelations(relations, processedModelIds, 
                        r -> { r.setPackageModelId(packageModelId); });

            } else if (!relations.isEmpty()) {

                // See if there is already a relation in the package, if not, we add the child relations to the package.
                // If the parent is in another workspace, we see if there is an equivalent of the child
                // model in the parent's workspace for the new package relationship

                boolean hasNoRelationInPackage = relations.stream()
                    .noneMatch(r -> Objects.equals(r.getPackageModelId(), packageModelId));

                // When any direct child relation already carries this package, nothing further is
                // copied.
                if (hasNoRelationInPackage) {
                    // Only relations carrying the same package as the first direct child relation
                    // are copied; relations in other packages are walked through but not copied.
                    String referencePackageModelId = relations.get(0).getPackageModelId();
                    processChildRelations(relations, processedModelIds, r -> {
                        if (referencePackageModelId.equals(r.getPackageModelId())) {
                            // The parent and child sit in different workspaces, so the copy should
                            // point at the parent's workspace where possible.
                            if (!Objects.equals(parentModel.getWorkspaceId(), childModel.getWorkspaceId())) {
                                // Looks up a model with the same key and type as the relation's
                                // child, but in the parent's workspace.
                                Model modelWithSameKeyInTargetWorkspace = CommandContextUtil.getModelEntityManager(commandContext).
                                        findModelByKeyTypeAndWorkspaceId(r.getModelKey(), r.getModelType(), parentModel.getWorkspaceId());

                                if (modelWithSameKeyInTargetWorkspace != null) {
                                    // Example: P in workspace W1, C in W2, C->D in package Q, and
                                    // W1 holds D' with D's key: a relation C->D' in package P is
                                    // written instead of copying C->D.
                                    copyRelationWithNewChildAndPackage(r, modelWithSameKeyInTargetWorkspace, packageModelId);
                                    // Returning D' makes the walk continue below the workspace
                                    // equivalent rather than below the original D.
                                    return modelWithSameKeyInTargetWorkspace.getId();

                                } else {
                                    // No equivalent exists in the parent's workspace, so the
                                    // relation is copied with its original child.
                                    copyRelationToPackage(r, packageModelId);
                                }
                            } else {
                                copyRelationToPackage(r, packageModelId);
                            }

                        }
                        // Returning the relation's own child keeps the walk going below it.
                        return r.getModelId();
                    });
                }
            }
        }

    }
    
    /**
     * A non-package parent has no package of its own, so the child joins every package the parent
     * is already in, taken from the packages on the parent's own parent relations.
     */
    protected void addRelationToNonPackageParent(Model parentModel, Model childModel) {
        // Get all package parents of the parent model
        List<ModelRelationEntity> relations = findModelRelationsByChildModelId(parentModel.getId());

        // The relations may contain different packages, in which case the child has to be added to all of them
        Set<String> packageModelIds = relations.stream().map(ModelRelation::getPackageModelId).collect(Collectors.toSet());

        // Example: if B sits under P1 and P2, adding C under B creates B->C twice, once per
        // package, and spreads each package below C.
        for (String packageModelId : packageModelIds) {
            boolean relationCreated = createRelationIfNotPresent(parentModel, childModel, packageModelId);

            if (relationCreated) {

                // Parent-child keys already copied into this package, so a pair that exists in
                // several other packages is copied only once.
                Set<String> processedModelRelations = new HashSet<>();

                // Every relation below the child is offered to the consumer; the child's own new
                // relation is already in place.
                processAllChildRelations(childModel.getId(), r -> {
                    // If the existing relation is in "none", we change it to this package id
                    if (NONE_PACKAGE_ID.equals(r.getPackageModelId())) {
                        // A "none" relation belongs to no package yet, so it is moved rather than
                        // duplicated.
                        r.setPackageModelId(packageModelId);
                    } else if (!Objects.equals(r.getPackageModelId(), packageModelId)) {
                        // If there are any child relations which had already been added to existing packages, we copy it to the new package
                        String cacheKey = r.getParentModelId() + "-" + r.getModelId();
                        // Example: C->D exists in P1 and in P2, and the package is P3: the first
                        // C->D visited is copied to P3 and records "C-D", so the second one is
                        // skipped.
                        if (!processedModelRelations.contains(cacheKey)) {
                            copyRelationToPackage(r, packageModelId);
                            processedModelRelations.add(cacheKey);
                        }
                    }
                });
            }
        }

        // If this new model is not part of any package, we need to add it to the "none" package
        if (packageModelIds.isEmpty()) {
            // A parent without any parent relations puts the child in "none", which makes the
            // child findable for later package propagation.
            createRelationIfNotPresent(parentModel, childModel, NONE_PACKAGE_ID);
        }
    }
    
    /**
     * Starts a walk from the child relations of the given model and returns at once when there are
     * none; the model itself is marked visited so a relation back to it does not walk its subtree
     * again.
     */
    protected void processAllChildRelations(String childModelId, Consumer<ModelRelationEntity> consumer) {

        List<ModelRelationEntity> relations = findModelRelationsByParentModelId(childModelId);

        if (relations.isEmpty()) {
            return;
        }

        Set<String> processedModelIds = new HashSet<>();
        processedModelIds.add(childModelId);

        processChildRelations(relations, processedModelIds, consumer);
    }

    /**
     * Iterates through all the ModelRelationEntity starting from the initial modelRelations list, finds all their child ModelRelationEntity, 
     * then iterates through them, etc...
     *
     * @param relations list of starting point model relations.
     * @param alreadyProcessedModelIds set of previously processed model ids.
     * @param consumer the consumer that can be used to do actions on all found relations.
     */
    protected void processChildRelations(List<ModelRelationEntity> relations, Set<String> alreadyProcessedModelIds, Consumer<ModelRelationEntity> consumer) {
        // The consumer acts on each relation, and the walk then always continues below that
        // relation's own child.
        processChildRelations(relations, alreadyProcessedModelIds, (r) -> {
            consumer.accept(r);
            return r.getModelId();
        });
    }
    
    /**
     * Iterates through all the ModelRelationEntity starting from the initial modelRelations list, finds all their child ModelRelationEntity, 
     * then iterates through them, etc...
     *
     * @param relations list of starting point model relations.
     * @param alreadyProcessedModelIds set of previously processed model ids.
     * @param processor the function that does actions on all found relations and returns the model id whose child relations are processed next.
     */
    protected void processChildRelations(List<ModelRelationEntity> relations, Set<String> alreadyProcessedModelIds, Function<ModelRelationEntity, String> processor) {
        // Breadth-first walk over a queue that copies the start list, so the processor may change
        // the cached lists without disturbing the iteration. Each relation is processed, but a
        // model's child relations are queued at most once even when several relations reach it.
        Queue<ModelRelationEntity> relationsToProcess = new LinkedList<>(relations);
        while (!relationsToProcess.isEmpty()) {
            ModelRelationEntity relation = relationsToProcess.poll();
            // The processor chooses the id whose children come next; it can differ from the
            // relation's own child, as in the cross-workspace case above.
            String modelId = processor.apply(relation);

            if (!alreadyProcessedModelIds.contains(modelId)) {
                List<ModelRelationEntity> childRelations = findModelRelationsByParentModelId(modelId);
                // The cached list is copied into the queue, so relations added to it after this
                // point are not visited in this walk.
                relationsToProcess.addAll(childRelations);
                alreadyProcessedModelIds.add(modelId);
            }
        }
    }

    @Override
    public void removeRelation(ModelEntity parentModel, ModelEntity childModel) {
        // Copied because each removal also takes the relation out of this cached list, which would
        // change the list under the loop.
        List<ModelRelationEntity> relations = new ArrayList<>(findModelRelationsByParentModelId(parentModel.getId()));
        for (ModelRelationEntity relation : relations) {
            // Every relation between the two models is removed, one for each package that carries
            // it.
            if (childModel.getId().equals(relation.getModelId())) {
                removeRelation(relation);
            }
        }
    }

    @Override
    public void removeRelation(ModelRelationEntity relation) {
        ModelRelationEntityManager relationEntityManager = CommandContextUtil.getModelRelationEntityManager(commandContext);
        // Deleted first so that, when the child's parent relations are cached, the removed one no
        // longer appears in the lookup below.
        deleteRelation(relation, relationEntityManager);

        List<ModelRelationEntity> parentRelations = findModelRelationsByChildModelId(relation.getModelId());

        // The child has no parent left, so every relation below it falls back to "none"; nothing
        // else is deleted.
        if (parentRelations.isEmpty()) {
            processAllChildRelations(relation.getModelId(), r -> r.setPackageModelId(NONE_PACKAGE_ID));
        } else {
            // groupingBy rejects a null key, so each remaining parent relation needs a package id
            // here.
            Map<String, List<ModelRelationEntity>> relationsByPackageModelId = parentRelations.stream()
                    .collect(Collectors.groupingBy(ModelRelation::getPackageModelId));
            List<ModelRelationEntity> packageRelations = relationsByPackageModelId
                    .getOrDefault(relation.getPackageModelId(), Collections.emptyList());
            // Example: removing B->C in P1 while only A->C in P2 remains deletes the P1 relations
            // below C and keeps the P2 ones; if A->C were also in P1, nothing below C would
            // change.
            if (packageRelations.isEmpty()) {
                processAllChildRelations(relation.getModelId(), r -> {
                    if (Objects.equals(r.getPackageModelId(), relation.getPackageModelId())) {
                        // Same order as deleteRelation: cache first, then the store.
                        removeRelationFromCache(r);
                        relationEntityManager.delete(r);
                    }
                });
            }
        }
    }

    /**
     * Shared by the removal paths so the cache and the store are updated together.
     */
    protected void deleteRelation(ModelRelationEntity relation, ModelRelationEntityManager relationEntityManager) {
        removeRelationFromCache(relation);
        relationEntityManager.delete(relation);
    }
    
    /**
     * Plugin relations have no descendants, so removal is just cache plus store.
     */
    public void removeRelation(PluginModelRelationEntity relation) {
        removeRelationFromCache(relation);
        PluginModelRelationEntityManager relationEntityManager = CommandContextUtil.getPluginModelRelationEntityManager(commandContext);
        relationEntityManager.delete(relation);
    }
    
    /**
     * Custom component relations, like plugin relations, are removed from the cache and then the
     * store, with nothing to walk.
     */
    public void removeCustomComponentRelation(CustomComponentModelRelationEntity relation) {
        removeCustomComponentRelationFromCache(relation);
        CustomComponentModelRelationEntityManager relationEntityManager = CommandContextUtil.getCustomComponentModelRelationEntityManager(commandContext);
        relationEntityManager.delete(relation);
    }

    @Override
    public void updateModelRelationsForParentModel(Model model, List<String> importedModelIds) {
        // The references come from the configured extractor service; the overload then compares
        // them with what is stored.
        ModelReferences modelReferences = CommandContextUtil.getDesignEngineConfiguration(commandContext)
                .getModelReferenceExtractorService().extractReferences(model);

        updateModelRelationsForParentModel(model, modelReferences, importedModelIds);
    }

    @Override
    public void updateModelRelationsForParentModel(Model model, ModelReferences modelReferences, List<String> importedModelIds) {

        if (PackageType.isPackageModel(model)) {
            updateModelRelationsForPackageParentModel(model, modelReferences);
        } else {
            updateModelRelationsForNonPackageParentModel(model, modelReferences, importedModelIds);
        }

        // Copied because removeRelation takes entries out of the cached list while it is being
        // looped.
        List<PluginModelRelationEntity> currentPluginModelRelations = new ArrayList<>(findPluginModelRelationsByModelId(model.getId()));
        // Collects the references still backed by a stored relation, so the next loop creates only
        // those that are missing.
        ModelReferencesImpl currentModelReferences = new ModelReferencesImpl();

        for (PluginModelRelationEntity relation : currentPluginModelRelations) {
            // A plugin relation survives only when plugin key, reference type, reference key and
            // type all match a current reference.
            if (modelReferences.hasPluginReference(relation.getPluginKey(), relation.getReferenceType(), relation.getReferenceKey(), relation.getType())) {
                currentModelReferences.addPluginReference(relation.getPluginKey(), relation.getReferenceType(), relation.getReferenceKey(), relation.getType());
            } else {
                // Delete relations which no longer exist.
                removeRelation(relation);
            }
        }

        // Add relation which wasn't previously found
        for (ModelReferences.PluginReference pluginReference : modelReferences.getPluginReferences()) {
            // The reference's sub-reference is compared with the relation's type field, matching
            // how it is stored on creation.
            if (!currentModelReferences.hasPluginReference(pluginReference.pluginKey(), 
                pluginReference.referenceType(), pluginReference.reference(), pluginReference.subReference())) {
                // The method checks the store once more, so a reference listed twice in the model
                // yields a single relation.
                createPluginRelationIfNotPresent(model, pluginReference);
            }
        }
        
        // Same pass for custom components, matched on project key and custom component key only.
        List<CustomComponentModelRelationEntity> currentCustomComponentModelRelations = new ArrayList<>(findCustomComponentModelRelationsByModelId(model.getId()));
        ModelReferencesImpl currentCustomComponentModelReferences = new ModelReferencesImpl();

        for (CustomComponentModelRelationEntity relation : currentCustomComponentModelRelations) {
            if (modelReferences.hasCustomComponentReference(relation.getProjectKey(), relation.getCustomComponentKey())) {
                currentCustomComponentModelReferences.addCustomComponentReference(relation.getProjectKey(), relation.getCustomComponentKey());
            } else {
                // Delete relations which no longer exist.
                removeCustomComponentRelation(relation);
            }
        }

        // Add relation which wasn't previously found
        for (ModelReferences.CustomComponentReference customComponentReference : modelReferences.getCustomComponentReferences()) {
            if (!currentCustomComponentModelReferences.hasCustomComponentReference(customComponentReference.projectKey(), customComponentReference.customComponentKey())) {
                createCustomComponentRelationIfNotPresent(model, customComponentReference);
            }
        }
    }
    
    /**
     * No import list is passed, so the import check below never applies to package parents.
     */
    protected void updateModelRelationsForPackageParentModel(Model model, ModelReferences modelReferences) {
        updateModelRelationsForParentModel(model, modelReferences, PAGE_RELATION_PREDICATE, null);
    }
    
    protected void updateModelRelationsForNonPackageParentModel(Model model, ModelReferences modelReferences, List<String> importedModelIds) {
        updateModelRelationsForParentModel(model, modelReferences, ALWAYS_TRUE_PREDICATE, importedModelIds);
    }

    /**
     * Compares stored child relations with the references found in the model. A referenced
     * relation is kept unless an import list is given and its child is not among the imported ids;
     * then it is removed and, not being recorded, re-created against the model findModel returns.
     * Example: import [m2], relation to m1 with referenced key k: m1 is dropped, then k is looked
     * up again in the workspace.
     */
    protected void updateModelRelationsForParentModel(Model model, ModelReferences modelReferences, Predicate<ModelRelation> removalCheckPredicate, List<String> importedModelIds) {
        List<ModelRelationEntity> currentModelRelations = new ArrayList<>(findModelRelationsByParentModelId(model.getId()));
        ModelReferences currentModelReferences = new ModelReferencesImpl();

        for (ModelRelationEntity relation : currentModelRelations) {
            ModelType modelType = relation.getModelType();
            if (modelReferences.hasModelReference(modelType, relation.getModelKey())) {
                // An empty or null import list means no import is running, so every relation that
                // is still referenced is kept.
                if (importedModelIds != null && !importedModelIds.isEmpty() && !importedModelIds.contains(relation.getModelId())) {
                    // Model with the same key but not part of the current import exists, so we have to delete the existing relation
                    if (removalCheckPredicate.test(relation)) {
                        // The filter still decides; a package parent keeps a stale non-page
                        // relation.
                        removeRelation(relation);
                    }
                } else {
                    // Recorded so the creation loop below skips this reference.
                    currentModelReferences.addModelReference(modelType, relation.getModelKey());
                }
            } else {
                // Delete relations which no longer exist.
                if (removalCheckPredicate.test(relation)) {
                    // Same filter as above: package parents only drop page relations.
                    removeRelation(relation);
                }
            }
        }

        // Add relation which wasn't previously found
        for (Map.Entry<ModelType, Collection<String>> entry : modelReferences.getReferences().entrySet()) {
            ModelType modelType = entry.getKey();
            for (String reference : entry.getValue()) {
                if (!currentModelReferences.hasModelReference(modelType, reference)) {
                    // References with no matching model in the parent's workspace are skipped
                    // without error.
                    Model childModel = findModel(reference, modelType, model.getWorkspaceId());
                    if (childModel != null) {
                        // Goes through createRelation so the new child receives packages exactly
                        // as a manual addition would.
                        createRelation(model, childModel);
                    }
                }
            }
        }
    }
    
    /**
     * Which model a key resolves to for the workspace is decided by the shared lookup utility.
     */
    protected Model findModel(String modelKey, ModelType modelType, String workspaceId) {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        return ModelUtil.findModelForWorkspace(modelKey, modelType, workspaceId, engineConfiguration);
    }

    @Override
    public void removeModelRelationsForParentModel(Model model) {
        // Copied because each removal changes the cached list being looped.
        List<ModelRelationEntity> currentModelRelations = new ArrayList<>(findModelRelationsByParentModelId(model.getId()));
        for (ModelRelationEntity modelRelation : currentModelRelations) {
            // Each removal runs the full logic, so descendants are retagged or pruned as for a
            // single removal.
            removeRelation(modelRelation);
        }
    }

    @Override
    public void removeModelPluginRelationsForModel(Model model) {
        // Only plugin relations are removed here; custom component relations are left as they are.
        List<PluginModelRelationEntity> currentModelPluginRelations = new ArrayList<>(findPluginModelRelationsByModelId(model.getId()));
        for (PluginModelRelationEntity modelPluginRelation : currentModelPluginRelations) {
            removeRelation(modelPluginRelation);
        }
    }
    
    @Override
    public void updateModelRelationsForClonedModelFromSharedWorkspace(Model originalModel, Model clonedModel) {
        // Relations are matched by model id, but the clone must stand in for the original under
        // the same key.
        if (!Objects.equals(originalModel.getKey(), clonedModel.getKey())) {
            throw new FlowableIllegalArgumentException("The original model and the cloned model should have the same key");
        }
        
        Collection<ModelRelationEntity> childModelRelations = findModelRelationsByParentModelId(originalModel.getId());
        Collection<ModelRelationEntity> parentModelRelations = findModelRelationsByChildModelId(originalModel.getId());
        
        // Relations where the original is parent and where it is child are pooled and grouped by
        // package.
        Map<String, List<ModelRelationEntity>> modelRelationsByPackageModelId = Stream.of(childModelRelations, parentModelRelations)
            .flatMap(Collection::stream)
            .collect(Collectors.groupingBy(ModelRelation::getPackageModelId));
        
        Set<String> packageModelIds = modelRelationsByPackageModelId.keySet();
        // The original has no relations, so there is nothing to move.
        if (packageModelIds.isEmpty()) {
            return;
        }
        
        ModelRelationEntityManager relationEntityManager = CommandContextUtil.getModelRelationEntityManager(commandContext);
        // When "none" is the only package, nothing is moved; otherwise the package models are
        // loaded to find their workspaces.
        if (packageModelIds.size() > 1 || !packageModelIds.contains(NONE_PACKAGE_ID)) {
            
            List<ModelEntity> packageModels = CommandContextUtil.getModelEntityManager(commandContext).findModelsByIds(packageModelIds);
            Map<String, List<ModelEntity>> packagesByWorkspaceId = packageModels.stream()
                .collect(Collectors.groupingBy(BaseModel::getWorkspaceId));
            
            // Example: original O has relations in P1 (same workspace as the clone) and P2
            // (another workspace): only P1 relations are moved to the clone, P2 relations keep O.
            for (ModelEntity packageModel : packagesByWorkspaceId.getOrDefault(clonedModel.getWorkspaceId(), Collections.emptyList())) {
                
                List<ModelRelationEntity> existingRelations = modelRelationsByPackageModelId.getOrDefault(packageModel.getId(), Collections.emptyList());
                for (ModelRelationEntity existingRelation : existingRelations) {
                    // The old relation is deleted before the replacement is written, so the
                    // original drops out of this package.
                    deleteRelation(existingRelation, relationEntityManager);
                    
                    if (Objects.equals(existingRelation.getParentModelId(), originalModel.getId())) {
                        // The original was the parent: the clone becomes parent and the relation
                        // takes the clone's workspace.
                        copyRelationWithNewParent(existingRelation, clonedModel);
                    } else {
                        // The original was the child: the clone becomes child, keeping the
                        // existing parent and workspace.
                        copyRelationWithNewChild(existingRelation, clonedModel);
                    }
                }
            }
        }
        
    }

    @Override
    public Collection<ModelRelationEntity> findChildModelRelations(String parentModelId) {
        // Returns the cached list itself, so later changes made through this session show up in
        // it.
        return findModelRelationsByParentModelId(parentModelId);
    }

    @Override
    public Collection<String> findChildModelIds(String parentModelId) {
        // Collected into a set because the same child appears once per package.
        return findModelRelationsByParentModelId(parentModelId).stream().map(ModelRelation::getModelId).collect(Collectors.toSet());
    }

    @Override
    public Collection<String> findParentModelIds(String childModelId) {
        // A parent linked in several packages is listed once.
        return findModelRelationsByChildModelId(childModelId).stream().map(ModelRelation::getParentModelId).collect(Collectors.toSet());
    }

    @Override
    public Collection<String> findPackageModelIdsForChildModel(String childModelId) {
        // Distinct packages under which the model sits as a child.
        return findModelRelationsByChildModelId(childModelId).stream().map(ModelRelation::getPackageModelId).collect(Collectors.toSet());
    }

    /**
     * Loads once per parent id and then serves from the map for the rest of the session.
     */
    protected List<ModelRelationEntity> findModelRelationsByParentModelId(String parentModelId) {
        if (modelRelationsByParentModelId.containsKey(parentModelId)) {
            return modelRelationsByParentModelId.get(parentModelId);
        } else {
            List<ModelRelationEntity> relations = CommandContextUtil.getModelRelationEntityManager(commandContext)
                    .findModelRelationsByParentModelId(parentModelId);
            // Stored even when empty, so a parent with no children is not queried again.
            modelRelationsByParentModelId.put(parentModelId, relations);
            return relations;
        }
    }

    protected List<ModelRelationEntity> findModelRelationsByChildModelId(String childModelId) {
        if (modelRelationsByChildModelId.containsKey(childModelId)) {
            return modelRelationsByChildModelId.get(childModelId);
        } else {
            List<ModelRelationEntity> relations = CommandContextUtil.getModelRelationEntityManager(commandContext)
                    .findModelRelationsByChildModelId(childModelId);
            // Cached the same way as the parent-keyed lookup, empty results included.
            modelRelationsByChildModelId.put(childModelId, relations);
            return relations;
        }
    }

    protected List<PluginModelRelationEntity> findPluginModelRelationsByModelId(String modelId) {
        if (pluginModelRelationsByModelId.containsKey(modelId)) {
            return pluginModelRelationsByModelId.get(modelId);
        } else {
            List<PluginModelRelationEntity> relations = CommandContextUtil.getPluginModelRelationEntityManager(commandContext)
                    .findModelRelationsByModelId(modelId);
            // Plugin relations are loaded once per model id.
            pluginModelRelationsByModelId.put(modelId, relations);
            return relations;
        }
    }
    
    protected List<CustomComponentModelRelationEntity> findCustomComponentModelRelationsByModelId(String modelId) {
        if (customComponentModelRelationsByModelId.containsKey(modelId)) {
            return customComponentModelRelationsByModelId.get(modelId);
        } else {
            List<CustomComponentModelRelationEntity> relations = CommandContextUtil.getCustomComponentModelRelationEntityManager(commandContext)
                    .findModelRelationsByModelId(modelId);
            // Custom component relations are loaded once per model id.
            customComponentModelRelationsByModelId.put(modelId, relations);
            return relations;
        }
    }

    /**
     * A relation counts as present only when the same parent already links the same child in the
     * same package; the same pair in another package does not count.
     */
    protected boolean createRelationIfNotPresent(Model parentModel, Model childModel, String packageModelId) {

        List<ModelRelationEntity> relations = findModelRelationsByParentModelId(parentModel.getId());

        boolean relationExists = false;
        for (ModelRelationEntity relation : relations) {
            if (Objects.equals(packageModelId, relation.getPackageModelId()) && Objects.equals(childModel.getId(), relation.getModelId())) {
                relationExists = true;
                break;
            }
        }

        if (relationExists) {
            return false;
        }

        ModelRelationEntityManager relationEntityManager = CommandContextUtil.getModelRelationEntityManager(commandContext);
        ModelRelationEntity relation = relationEntityManager.create();
        relation.setPackageModelId(packageModelId);
        relation.setParentModelId(parentModel.getId());
        relation.setModelId(childModel.getId());
        relation.setModelKey(childModel.getKey());
        relation.setModelType(childModel.getModelType());
        // Every relation created from a parent and child model gets the type "child"; copies keep
        // the source's type.
        relation.setType("child");
        // The workspace comes from the parent, not from the child.
        relation.setWorkspaceId(parentModel.getWorkspaceId());

        relationEntityManager.insert(relation);
        // Added only to cached lists that are already loaded; an unloaded id is read from the
        // store on its next lookup.
        updateModelCache(relation);
        return true;
    }

    /**
     * Writes a copy of the relation under another package with the same parent, child, key, type
     * and workspace, unless that package already holds the pair.
     */
    protected void copyRelationToPackage(ModelRelation existingRelation, String packageModelId) {
        List<ModelRelationEntity> relations = findModelRelationsByParentModelId(existingRelation.getParentModelId());

        boolean relationExistsInPackage = false;
        for (ModelRelationEntity relation : relations) {
            // A match must carry the target package, differ in package from the source relation
            // and link the same child.
            if (!Objects.equals(relation.getPackageModelId(), existingRelation.getPackageModelId())
                    && Objects.equals(relation.getPackageModelId(), packageModelId) && Objects.equals(relation.getModelId(), existingRelation.getModelId())) {
                relationExistsInPackage = true;
                break;
            }
        }

        if (relationExistsInPackage) {
            return;
        }

        ModelRelationEntityManager relationEntityManager = CommandContextUtil.getModelRelationEntityManager(commandContext);
        ModelRelationEntity relation = relationEntityManager.create();
        relation.setPackageModelId(packageModelId);
        relation.setParentModelId(existingRelation.getParentModelId());
        relation.setModelId(existingRelation.getModelId());
        relation.setModelKey(existingRelation.getModelKey());
        relation.setModelType(existingRelation.getModelType());
        relation.setType(existingRelation.getType());
        relation.setWorkspaceId(existingRelation.getWorkspaceId());

        relationEntityManager.insert(relation);
        updateModelCache(relation);
    }
    
    /**
     * No existence check is made; the clone path calls this only after deleting the relation it
     * replaces.
     */
    protected void copyRelationWithNewParent(ModelRelation existingRelation, Model parentModel) {
        ModelRelationEntityManager relationEntityManager = CommandContextUtil.getModelRelationEntityManager(commandContext);
        ModelRelationEntity relation = relationEntityManager.create();
        relation.setPackageModelId(existingRelation.getPackageModelId());
        relation.setParentModelId(parentModel.getId());
        relation.setModelId(existingRelation.getModelId());
        relation.setModelKey(existingRelation.getModelKey());
        relation.setModelType(existingRelation.getModelType());
        relation.setType(existingRelation.getType());
        // The copy takes the new parent's workspace, not the source's.
        relation.setWorkspaceId(parentModel.getWorkspaceId());

        relationEntityManager.insert(relation);
        updateModelCache(relation);
    }
    
    /**
     * Like the parent variant, but the child is swapped and the source's parent and workspace are
     * kept.
     */
    protected void copyRelationWithNewChild(ModelRelation existingRelation, Model childModel) {
        ModelRelationEntityManager relationEntityManager = CommandContextUtil.getModelRelationEntityManager(commandContext);
        ModelRelationEntity relation = relationEntityManager.create();
        relation.setPackageModelId(existingRelation.getPackageModelId());
        relation.setParentModelId(existingRelation.getParentModelId());
        relation.setModelId(childModel.getId());
        relation.setModelKey(childModel.getKey());
        relation.setModelType(childModel.getModelType());
        relation.setType(existingRelation.getType());
        relation.setWorkspaceId(existingRelation.getWorkspaceId());

        relationEntityManager.insert(relation);
        updateModelCache(relation);
    }

    /**
     * Used for cross-workspace copies: the child and the package change together, and the check
     * looks for the new child in the new package.
     */
    protected void copyRelationWithNewChildAndPackage(ModelRelation existingRelation, Model childModel, String newPackageId) {
        List<ModelRelationEntity> relations = findModelRelationsByParentModelId(existingRelation.getParentModelId());

        boolean relationExistsInPackage = false;
        for (ModelRelationEntity relation : relations) {
            if (Objects.equals(relation.getPackageModelId(), newPackageId) && Objects.equals(relation.getModelId(), childModel.getId())) {
                relationExistsInPackage = true;
                break;
            }
        }

        if (relationExistsInPackage) {
            return;
        }

        ModelRelationEntityManager relationEntityManager = CommandContextUtil.getModelRelationEntityManager(commandContext);
        ModelRelationEntity relation = relationEntityManager.create();
        relation.setPackageModelId(newPackageId);
        relation.setParentModelId(existingRelation.getParentModelId());
        relation.setModelId(childModel.getId());
        relation.setModelKey(childModel.getKey());
        relation.setModelType(childModel.getModelType());
        relation.setType(existingRelation.getType());
        // The workspace stays that of the source relation, which sits under the same parent.
        relation.setWorkspaceId(existingRelation.getWorkspaceId());

        relationEntityManager.insert(relation);
        updateModelCache(relation);
    }

    /**
     * Only lists already loaded are extended; an unloaded key is filled from the store later.
     */
    protected void updateModelCache(ModelRelationEntity relation) {
        if (modelRelationsByParentModelId.containsKey(relation.getParentModelId())) {
            modelRelationsByParentModelId.get(relation.getParentModelId()).add(relation);
        }

        if (modelRelationsByChildModelId.containsKey(relation.getModelId())) {
            modelRelationsByChildModelId.get(relation.getModelId()).add(relation);
        }
    }
    
    /**
     * Creates a plugin relation unless one with the same plugin key, reference key, reference type
     * and type exists for the model.
     */
    protected boolean createPluginRelationIfNotPresent(Model model, ModelReferences.PluginReference pluginReference) {
        List<PluginModelRelationEntity> relations = findPluginModelRelationsByModelId(model.getId());

        boolean relationExists = false;
        for (PluginModelRelationEntity relation : relations) {
            if (Objects.equals(pluginReference.pluginKey(), relation.getPluginKey()) && 
                Objects.equals(pluginReference.reference(), relation.getReferenceKey()) && 
                Objects.equals(pluginReference.referenceType(), relation.getReferenceType()) && 
                Objects.equals(pluginReference.subReference(), relation.getType())) {
                relationExists = true;
                break;
            }
        }

        if (relationExists) {
            return false;
        }

        PluginModelRelationEntityManager relationEntityManager = CommandContextUtil.getPluginModelRelationEntityManager(commandContext);
        PluginModelRelationEntity relation = relationEntityManager.create();
        relation.setModelId(model.getId());
        relation.setWorkspaceId(model.getWorkspaceId()); 
        relation.setPluginKey(pluginReference.pluginKey());
        relation.setReferenceKey(pluginReference.reference());
        relation.setReferenceType(pluginReference.referenceType());
        // The sub-reference is stored as the relation type, which the comparisons above rely on.
        relation.setType(pluginReference.subReference());

        relationEntityManager.insert(relation);
        updateModelCache(relation);
        return true;
    }
    
    /**
     * Creates a custom component relation unless the model already has one with the same project
     * key and custom component key.
     */
    protected boolean createCustomComponentRelationIfNotPresent(Model model, ModelReferences.CustomComponentReference customComponentReference) {
        List<CustomComponentModelRelationEntity> relations = findCustomComponentModelRelationsByModelId(model.getId());

        boolean relationExists = false;
        for (CustomComponentModelRelationEntity relation : relations) {
            if (Objects.equals(customComponentReference.projectKey(), relation.getProjectKey()) && 
                Objects.equals(customComponentReference.customComponentKey(), relation.getCustomComponentKey())) {
                relationExists = true;
                break;
            }
        }

        if (relationExists) {
            return false;
        }

        CustomComponentModelRelationEntityManager relationEntityManager = CommandContextUtil.getCustomComponentModelRelationEntityManager(commandContext);
        CustomComponentModelRelationEntity relation = relationEntityManager.create();
        relation.setModelId(model.getId());
        relation.setWorkspaceId(model.getWorkspaceId()); 
        relation.setProjectKey(customComponentReference.projectKey());
        relation.setCustomComponentKey(customComponentReference.customComponentKey());

        relationEntityManager.insert(relation);
        updateModelCache(relation);
        return true;
    }

    protected void updateModelCache(PluginModelRelationEntity relation) {
        // Appended only when this model's plugin list is already cached.
        if (pluginModelRelationsByModelId.containsKey(relation.getModelId())) {
            pluginModelRelationsByModelId.get(relation.getModelId()).add(relation);
        }
    }
    
    protected void updateModelCache(CustomComponentModelRelationEntity relation) {
        // Appended only when this model's custom component list is already cached.
        if (customComponentModelRelationsByModelId.containsKey(relation.getModelId())) {
            customComponentModelRelationsByModelId.get(relation.getModelId()).add(relation);
        }
    }

    @Override
    public void removeAllRelationsFromCache(Collection<ModelRelationEntity> relations) {
        // Nothing to do when no relations are given or nothing has been cached yet.
        if (relations.isEmpty() || (modelRelationsByParentModelId.isEmpty() && modelRelationsByChildModelId.isEmpty())) {
            return;
        }

        for (ModelRelationEntity relation : relations) {
            removeRelationFromCache(relation);
        }
    }

    protected void removeRelationFromCache(ModelRelationEntity relation) {
        // The entity is taken out of both the parent-keyed and the child-keyed list, wherever they
        // are loaded.
        if (modelRelationsByParentModelId.containsKey(relation.getParentModelId())) {
            modelRelationsByParentModelId.get(relation.getParentModelId()).remove(relation);
        }

        if (modelRelationsByChildModelId.containsKey(relation.getModelId())) {
            modelRelationsByChildModelId.get(relation.getModelId()).remove(relation);
        }
    }

    @Override
    public void removeAllPluginRelationsFromCache(Collection<PluginModelRelationEntity> relations) {
        // Skips the loop when no plugin lists are cached.
        if (relations.isEmpty() || pluginModelRelationsByModelId.isEmpty()) {
            return;
        }

        for (PluginModelRelationEntity relation : relations) {
            removeRelationFromCache(relation);
        }
    }

    protected void removeRelationFromCache(PluginModelRelationEntity relation) {
        // Only the cached list for the relation's model is touched; the store is not.
        if (pluginModelRelationsByModelId.containsKey(relation.getModelId())) {
            pluginModelRelationsByModelId.get(relation.getModelId()).remove(relation);
        }
    }
    
    @Override
    public void removeAllCustomComponentRelationsFromCache(Collection<CustomComponentModelRelationEntity> relations) {
        // Skips the loop when no custom component lists are cached.
        if (relations.isEmpty() || customComponentModelRelationsByModelId.isEmpty()) {
            return;
        }

        for (CustomComponentModelRelationEntity relation : relations) {
            removeCustomComponentRelationFromCache(relation);
        }
    }

    protected void removeCustomComponentRelationFromCache(CustomComponentModelRelationEntity relation) {
        // Only the cached list is changed; deletion from the store happens in
        // removeCustomComponentRelation.
        if (customComponentModelRelationsByModelId.containsKey(relation.getModelId())) {
            customComponentModelRelationsByModelId.get(relation.getModelId()).remove(relation);
        }
    }

    /**
     * Every change has already been passed to an entity manager, so nothing is pending.
     */
    @Override
    public void flush() {
        // Do nothing
    }

    /**
     * The session holds only in-memory maps, so closing releases nothing.
     */
    @Override
    public void close() {
        // Do nothing
    }

}
