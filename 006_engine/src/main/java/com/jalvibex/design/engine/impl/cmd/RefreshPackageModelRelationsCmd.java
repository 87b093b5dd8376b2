/*
 * Rebuilds the stored "child" relations of one package model. Every relation recorded under the
 * package is deleted first, and the models those relations named are batch-loaded into a
 * per-command cache. A breadth-first walk then starts from the package's extracted references plus
 * its old direct children, and inserts one relation for each reference the cache can resolve. A
 * model is expanded at most once, but every resolvable reference gets its own relation, so a model
 * referenced by two parents ends up with two relations. All lookups use the package's workspace,
 * with a distinct shared workspace as a lower-priority source.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelRelationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelRelationEntityManager;
import com.jalvibex.design.engine.impl.reference.ModelReferenceExtractorService;
import com.jalvibex.design.engine.impl.reference.ModelReferences;
import com.jalvibex.design.engine.impl.reference.ModelReferencesImpl;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.ModelUtil;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class RefreshPackageModelRelationsCmd implements Command<Void> {

    /**
     * Id of the package whose relations are rebuilt; it is validated in execute, not in the
     * constructor.
     */
    protected String packageId;

    public RefreshPackageModelRelationsCmd(String packageId) {
        this.packageId = packageId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Null and empty ids are both rejected before any database access.
        if (StringUtils.isEmpty(this.packageId)) {
            throw new FlowableIllegalArgumentException("packageId is empty");
        }

        ModelEntityManager modelEntityManager = CommandContextUtil.getModelEntityManager(commandContext);
        ModelEntity packageModel = modelEntityManager.findById(this.packageId);
        // A model that fails the package-type check is reported as not found.
        if (!PackageType.isPackageModel(packageModel)) {
            throw new FlowableObjectNotFoundException("Package model " + this.packageId + " does not exist");
        }

        ModelRelationEntityManager relationEntityManager = CommandContextUtil.getModelRelationEntityManager(commandContext);
        // This returns the relations at every depth under the package, not only its direct
        // children, because all of them carry the package id. They are read before deletion so
        // that their keys can seed the cache.
        List<ModelRelationEntity> modelRelations = relationEntityManager.findModelRelationsByPackageModelId(packageModel.getId());

        ModelReferenceExtractorService referenceExtractorService = CommandContextUtil.getDesignEngineConfiguration(commandContext).getModelReferenceExtractorService();

        // The package's own extracted references become the roots of the walk.
        ModelReferences packageChildReferences = referenceExtractorService.extractReferences(packageModel);
        ModelReferences modelReferences = new ModelReferencesImpl();

        for (ModelRelationEntity relation : modelRelations) {
            // Old relations whose parent is the package itself are added back as roots. For
            // example, if relation package->A exists but the package content no longer mentions A,
            // A is still walked and its relation is recreated.
            if (Objects.equals(packageModel.getId(), relation.getParentModelId())) {
                packageChildReferences.addModelReference(relation.getModelType(), relation.getModelKey());
            }
            // Every old key, at any depth, is collected here only to drive the batch preload.
            modelReferences.addModelReference(relation.getModelType(), relation.getModelKey());
            // All old relations are removed; only those reached again by the walk below are
            // inserted.
            relationEntityManager.delete(relation);
        }

        String packageWorkspaceId = packageModel.getWorkspaceId();
        // The cache is bound to the package's workspace, so nested references are also resolved
        // there rather than in the referencing model's workspace.
        Cache cache = new Cache(commandContext, packageWorkspaceId);

        // One batch query per workspace replaces a separate lookup for each old relation.
        cache.loadModelsCache(modelReferences);

        // The walk starts from the package's direct children only. The preloaded keys only fill
        // the cache and do not mark models as already seen.
        modelReferences = new ModelReferencesImpl();
        // A FIFO queue gives breadth-first order: all direct children are expanded before their
        // own children.
        Queue<Model> modelsToProcess = new LinkedList<>();

        for (Map.Entry<ModelType, Collection<String>> entry : packageChildReferences.getReferences().entrySet()) {
            ModelType modelType = entry.getKey();
            for (String reference : entry.getValue()) {
                Model model = cache.getModel(modelType, reference);
                // References that resolve to no model are skipped silently and produce no
                // relation.
                if (model != null) {
                    // The seen check uses the resolved model's own type and key, not the raw
                    // reference string.
                    if (!modelReferences.hasModelReference(model.getModelType(), model.getKey())) {
                        modelReferences.addModelReference(model.getModelType(), model.getKey());
                        modelsToProcess.add(model);
                    }
                    // This call sits outside the seen check, so a relation is written even when
                    // the model was already queued.
                    createRelation(packageModel, model, packageModel.getId(), relationEntityManager);
                }
            }
        }

        // The walk ends because a model is queued only the first time it is seen. For a cycle
        // A->B->A, both models are expanded once, and relations A->B and B->A are both inserted.
        while (!modelsToProcess.isEmpty()) {
            Model model = modelsToProcess.poll();
            // Extraction runs once per queued model, because each model is queued only once.
            ModelReferences modelToProcessReferences = referenceExtractorService.extractReferences(model);

            for (Map.Entry<ModelType, Collection<String>> entry : modelToProcessReferences.getReferences().entrySet()) {
                ModelType modelType = entry.getKey();
                for (String reference : entry.getValue()) {
                    Model childModel = cache.getModel(modelType, reference);
                    if (childModel != null) {
                        if (!modelReferences.hasModelReference(childModel.getModelType(), childModel.getKey())) {
                            modelReferences.addModelReference(childModel.getModelType(), childModel.getKey());
                            modelsToProcess.add(childModel);
                        }

                        // Nested relations carry the root package id, so a later refresh finds and
                        // replaces them too.
                        createRelation(model, childModel, packageModel.getId(), relationEntityManager);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Writes one relation of type "child" under the given package. The workspace id is taken from
     * the parent, so a child resolved from the shared workspace is recorded under the parent's
     * workspace.
     */
    protected void createRelation(Model parentModel, Model childModel, String packageModelId, ModelRelationEntityManager relationEntityManager) {
        ModelRelationEntity relation = relationEntityManager.create();
        relation.setPackageModelId(packageModelId);
        relation.setParentModelId(parentModel.getId());
        relation.setModelId(childModel.getId());
        relation.setModelKey(childModel.getKey());
        relation.setModelType(childModel.getModelType());
        relation.setType("child");
        relation.setWorkspaceId(parentModel.getWorkspaceId());

        relationEntityManager.insert(relation);
    }

    /**
     * Per-command lookup table from model type and key to model. It also stores null results, so a
     * miss is not queried again.
     */
    protected static class Cache {

        protected final CommandContext commandContext;
        protected final String workspaceId;
        /**
         * The inner maps may hold null values for keys that were looked up and not found.
         */
        protected final Map<ModelType, Map<String, Model>> dbModelCache = new EnumMap<>(ModelType.class);

        protected Cache(CommandContext commandContext, String workspaceId) {
            this.commandContext = commandContext;
            this.workspaceId = workspaceId;
        }

        protected void loadModelsCache(ModelReferences modelReferences) {
            ModelEntityManager modelEntityManager = CommandContextUtil.getModelEntityManager(commandContext);

            // A package with no prior relations skips both batch queries.
            if (!modelReferences.getReferences().isEmpty()) {
                Workspace sharedWorkspace = CommandContextUtil.getDesignEngineConfiguration(commandContext)
                    .getSharedWorkspaceProvider().findSharedWorkspaceForWorkspaceId(this.workspaceId);

                // The shared workspace is queried only when it differs from the package's own
                // workspace. It is loaded first, so a same-typed model with the same key in the
                // own workspace replaces it in addModels.
                if (sharedWorkspace != null && !sharedWorkspace.getId().equals(this.workspaceId)) {
                    addModels(modelEntityManager.findModelsByModelTypesKeysAndWorkspaceId(
                                    modelReferences.getReferences(), sharedWorkspace.getId(), false));
                }

                addModels(modelEntityManager.findModelsByModelTypesKeysAndWorkspaceId(
                                modelReferences.getReferences(), this.workspaceId, false));
            }

        }

        /**
         * A later put with the same type and key overwrites an earlier one, which is what gives
         * the second batch priority.
         */
        protected void addModels(Collection<? extends Model> models) {
            for (Model model : models) {
                this.dbModelCache
                        .computeIfAbsent(model.getModelType(), modelType -> new HashMap<>())
                        .put(model.getKey(), model);
            }
        }

        protected Model getModel(ModelType modelType, String reference) {

            // Types that were never preloaded get an empty inner map here, so the store below
            // always has a map to write into.
            Map<String, Model> modelsByType = this.dbModelCache.computeIfAbsent(modelType, key -> new HashMap<>());

            // containsKey is used instead of a null check on get, so a cached miss returns null
            // without a second lookup.
            if (modelsByType.containsKey(reference)) {
                return modelsByType.get(reference);
            }

            // The fallback lookup covers keys first seen during the walk, which the preload could
            // not know about.
            Model model = ModelUtil.findModelForWorkspace(reference, modelType, workspaceId, CommandContextUtil.getDesignEngineConfiguration(commandContext));
            // The result is stored even when it is null, recording the miss.
            modelsByType.put(reference, model);
            
            return model;
        }
    }

}
