/*
 * Clones a design model as a single command: the fluent setters record the source model id, the
 * new key and optional overrides, and cloneModel then hands this object to the command executor,
 * which calls execute. execute checks the input and resolves the target workspace through
 * findWorkspace. It rejects key clashes and disallowed package types, then inserts the copy
 * together with its tags and relations. When cloneReferences is set, it also gathers the package
 * members or the transitive child models, copies each one through cloneReferenceModel into the
 * same workspace, and records an old-to-new key map per model type. It then rewrites the
 * references in every copy through that map and syncs their metadata.
 */
package com.jalvibex.design.engine.impl.clone;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelCloner;
import com.jalvibex.design.engine.impl.cmd.SetModelTagsForModelAndTenantId;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.cache.ModelRelationSession;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntityManager;
import com.jalvibex.design.engine.impl.reference.ModelReferenceExtractorService;
import com.jalvibex.design.engine.impl.reference.ModelReferences;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.KeyUtil;
import com.jalvibex.design.engine.impl.util.ModelLockingUtil;
import com.jalvibex.design.engine.impl.util.ModelMetadataUtil;
import com.jalvibex.design.engine.impl.util.ModelUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

/**
 * The clone request is kept in mutable fields, so one instance describes one clone, and cloneModel
 * passes the instance itself as the command to run.
 */
public class ModelClonerImpl implements ModelCloner, Command<Model> {

    protected final CommandExecutor commandExecutor;

    /**
     * Id of the source model; execute throws FlowableIllegalArgumentException when it is null or
     * empty.
     */
    protected String cloneModelId;
    /**
     * Target workspace id; when empty, findWorkspace falls back to the source model's own
     * workspace.
     */
    protected String workspaceId;
    /**
     * Key of the new model; it is required, passed to KeyUtil.validateKey, and must not already
     * exist for the same model type in the target workspace.
     */
    protected String key;

    /**
     * Stays null unless one of the three visibility setters runs, in which case execute keeps the
     * source model's visibility.
     */
    protected String visibility;
    protected String name;
    protected String description;
    /**
     * A null value means the source model's tags are copied; a non-null empty collection means the
     * clone gets no tags at all.
     */
    protected Collection<String> tags;
    protected String paletteDefinitionCategory;
    protected String paletteDefinitionKey;

    /**
     * When true, execute also copies the models the source refers to and redirects references to
     * those copies.
     */
    protected boolean cloneReferences;

    public ModelClonerImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public ModelCloner cloneModelId(String modelId) {
        this.cloneModelId = modelId;
        return this;
    }

    @Override
    public ModelCloner workspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
        return this;
    }

    @Override
    public ModelCloner key(String key) {
        this.key = key;
        return this;
    }
    
    @Override
    public ModelCloner publicModel() {
        this.visibility = "public";
        return this;
    }
    
    @Override
    public ModelCloner privateModel() {
        this.visibility = "private";
        return this;
    }
    
    @Override
    public ModelCloner internalModel() {
        this.visibility = "internal";
        return this;
    }

    @Override
    public ModelCloner name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public ModelCloner description(String description) {
        this.description = description;
        return this;
    }

    @Override
    public ModelCloner tags(Collection<String> tags) {
        if (tags != null) {
            this.tags = new LinkedHashSet<>(tags);
        } else {
            this.tags = null;
        }
        return this;
    }

    @Override
    public ModelCloner paletteDefinitionCategory(String paletteDefinitionCategory) {
        this.paletteDefinitionCategory = paletteDefinitionCategory;
        return this;
    }

    @Override
    public ModelCloner paletteDefinitionKey(String paletteDefinitionKey) {
        this.paletteDefinitionKey = paletteDefinitionKey;
        return this;
    }

    @Override
    public ModelCloner cloneReferences() {
        this.cloneReferences = true;
        return this;
    }

    @Override
    public Model cloneModel() {
        return commandExecutor.execute(this);
    }

    /**
     * Runs in order: validation, workspace resolution, conflict checks, creation of the root copy,
     * tags, relation updates, and then either reference cloning or a plain metadata sync.
     */
    @Override
    public Model execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(cloneModelId)) {
            throw new FlowableIllegalArgumentException("cloneModelId has to be provided");
        }

        if (StringUtils.isEmpty(key)) {
            throw new FlowableIllegalArgumentException("new model key has to be provided");
        }
        KeyUtil.validateKey(key, "new model key");
        
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);

        ModelEntityManager modelEntityManager = engineConfiguration.getEntityManagers().getModelEntityManager();
        // The model is loaded with its tags because its tag names are copied when no explicit tags
        // were set.
        ModelEntity modelToClone = modelEntityManager.findByIdWithTags(cloneModelId);
        if (modelToClone == null) {
            throw new FlowableObjectNotFoundException("Cannot find model to clone with id " + cloneModelId);
        }

        Collection<String> newModelTagNames;
        // Explicit tags take precedence even when the collection is empty, so tags(emptyList)
        // produces a clone with no tags.
        if (tags != null) {
            newModelTagNames = tags;

        } else {
            Collection<ModelTag> modelToCloneTags = modelToClone.getTags();
            if (modelToCloneTags != null) {
                // The names are collected into a set, so duplicate tag names on the source are
                // applied only once.
                newModelTagNames = modelToCloneTags.stream().map(ModelTag::getName).collect(Collectors.toSet());

            } else {
                newModelTagNames = Collections.emptyList();
            }
        }

        Workspace workspace = findWorkspace(modelToClone, engineConfiguration);

        ModelType type = modelToClone.getModelType();
        
        // These locals describe the resolved target workspace; the local workspaceId hides the
        // field of the same name, which may be empty.
        String workspaceKey = workspace.getKey();
        String workspaceId = workspace.getId();
        
        // The check uses key, type and target workspace together, so the same key is allowed for a
        // different model type.
        ModelEntity matchingModel = modelEntityManager.findModelByKeyTypeAndWorkspaceId(key, type, workspaceId);
        if (matchingModel != null) {
            throw new FlowableConflictException(type + " model with key " + key + " already exists in the " + workspaceKey + " workspace");
        }

        // Only package model types are restricted; they must match the package type the target
        // workspace allows, and every other model type skips this check.
        if (PackageType.isPackageModel(type) && !type.matches(workspace.getAllowedPackageType().modelType())) {
            throw new FlowableForbiddenException(
                    "Not allowed to clone " + type + " model. Workspace " + workspace.getKey() + " in tenant " + workspace.getTenantId() + " only allows "
                            + workspace.getAllowedPackageType() + " packages");
        }

        ModelEntity newModel = modelEntityManager.create();
        newModel.setKey(key);
        newModel.setVersion(1);
        newModel.setModelType(type);
        newModel.setModelSubType(modelToClone.getModelSubType());
        // defaultIfBlank treats null, empty and whitespace-only overrides alike; for example
        // name("  ") keeps the source model's name.
        String visibility = StringUtils.defaultIfBlank(this.visibility, modelToClone.getVisibility());
        newModel.setVisibility(visibility);
        newModel.setName(StringUtils.defaultIfBlank(this.name, modelToClone.getName()));
        newModel.setDescription(StringUtils.defaultIfBlank(this.description, modelToClone.getDescription()));
        newModel.setWorkspace(workspace);
        JsonNode modelNode = modelToClone.getModelJsonNode();
        if (modelNode != null) {
            // The JSON is deep-copied, so later reference rewriting on the new model cannot change
            // the source model's node.
            modelNode = modelNode.deepCopy();
        }
        newModel.setModelJsonNode(modelNode);
        newModel.setCreated(commandContext.getClock().getCurrentTime());
        newModel.setCreatedBy(Authentication.getAuthenticatedUserId());
        // A new model starts with its last-updated time and user equal to its creation values.
        newModel.setLastUpdated(newModel.getCreated());
        newModel.setLastUpdatedBy(newModel.getCreatedBy());

        newModel.setPaletteDefinitionCategory(StringUtils.defaultIfBlank(this.paletteDefinitionCategory, modelToClone.getPaletteDefinitionCategory()));
        newModel.setPaletteDefinitionKey(StringUtils.defaultIfBlank(this.paletteDefinitionKey, modelToClone.getPaletteDefinitionKey()));
        
        // Any auto-lock is applied before the insert, so the lock state is stored with the first
        // insert.
        ModelLockingUtil.lockIfAutoLockOnCreateIsEnabled(newModel, engineConfiguration);
        
        // The insert has to happen before tagging, because the tag command takes the new model's
        // id and tenant id.
        modelEntityManager.insert(newModel);
        
        Collection<ModelTag> newModelTags;
        // The tag command runs only when there are names to apply; otherwise the model gets an
        // empty mutable list.
        if (!newModelTagNames.isEmpty()) {
            newModelTags = new SetModelTagsForModelAndTenantId(newModelTagNames, newModel.getId(), newModel.getTenantId()).execute(commandContext);
        } else {
            newModelTags = new ArrayList<>();
        }
        newModel.setTags(newModelTags);

        // The validation status is copied from the source rather than computed again.
        newModel.setValidationStatus(modelToClone.getValidationStatus());

        ModelRelationSession relationSession = commandContext.getSession(ModelRelationSession.class);
        if (Objects.equals(newModel.getKey(), modelToClone.getKey())) {
            // If the keys are the same old references to the models that are stored in the same workspace should be changed
            relationSession.updateModelRelationsForClonedModelFromSharedWorkspace(modelToClone, newModel);
        }

        if (cloneReferences) {
            Collection<String> childModelIds;
            Collection<Model> referencedModels;
            // For a package, the members come from the package-model query, and the relation
            // session supplies which of them are direct children of the package.
            if (PackageType.isPackageModel(modelToClone)) {
                childModelIds = relationSession.findChildModelIds(modelToClone.getId());
                referencedModels = modelEntityManager.createModelQuery()
                        .packageModelId(modelToClone.getId())
                        .workspaceId(modelToClone.getWorkspaceId())
                        .includeSharedWorkspaceModels()
                        .includeContent()
                        .includeTags()
                        .list();
            } else {
                // For other models, a breadth-first walk follows parent-to-child relations from
                // the source and collects every model it can reach, looking in the source model's
                // workspace and the shared workspaces.
                Collection<String> processedModelIds = new HashSet<>();
                Queue<Model> modelsToProcess = new LinkedList<>();
                referencedModels = new ArrayList<>();

                modelsToProcess.add(modelToClone);
                while (!modelsToProcess.isEmpty()) {
                    Model model = modelsToProcess.poll();
                    // The source model itself is the start of the walk and is not added to the
                    // list of models to copy.
                    if (!modelToClone.equals(model)) {
                        referencedModels.add(model);
                    }
                    processedModelIds.add(model.getId());

                    List<Model> childModels = modelEntityManager.createModelQuery()
                            .parentModelId(model.getId())
                            .workspaceId(modelToClone.getWorkspaceId())
                            .includeSharedWorkspaceModels()
                            .includeContent()
                            .includeTags()
                            .list();
                    for (Model childModel : childModels) {
                        // Set.add returns false for ids already seen, so cycles and diamonds are
                        // handled; if A has children B and C, and B also points to C, then C is
                        // queued only once.
                        if (processedModelIds.add(childModel.getId())) {
                            modelsToProcess.add(childModel);
                        }
                    }
                }
                // An empty set means the non-package branch never calls createRelation directly,
                // and relations come only from reference extraction.
                childModelIds = Collections.emptySet();
            }

            // The map is seeded with the source's key mapped to the new key under its type, so
            // references from the copied models point to the new root.
            Map<ModelType, Map<String, String>> oldKeyToNewKeyMapping = new EnumMap<>(ModelType.class);
            oldKeyToNewKeyMapping.computeIfAbsent(type, modelType -> new HashMap<>())
                    .put(modelToClone.getKey(), newModel.getKey());

            Collection<ModelEntity> clonedReferenceModels = new ArrayList<>(referencedModels.size());
            for (Model referencedModel : referencedModels) {
                ModelType referenceModelType = referencedModel.getModelType();
                String oldKey = referencedModel.getKey();

                String newKey;
                // A referenced model from another workspace keeps its key if no model of that key
                // and type exists in the target workspace; otherwise, and always for models
                // already in the target workspace, ModelUtil.findNewKey chooses a different key.
                if (!referencedModel.getWorkspaceId().equals(workspaceId)) {
                    Model existingModel = modelEntityManager.findModelByKeyTypeAndWorkspaceId(oldKey, referenceModelType, workspaceId);
                    if (existingModel == null) {
                        newKey = oldKey;
                    } else {
                        newKey = ModelUtil.findNewKey(oldKey, referenceModelType, workspaceId, modelEntityManager);
                    }
                } else {
                    newKey = ModelUtil.findNewKey(oldKey, referenceModelType, workspaceId, modelEntityManager);
                }
                // Entries are grouped by model type, so equal keys of different types map
                // independently.
                oldKeyToNewKeyMapping.computeIfAbsent(referenceModelType, modelType -> new HashMap<>()).put(oldKey, newKey);

                ModelEntity newReferencedModel = cloneReferenceModel(referencedModel, newKey, workspace, modelEntityManager, commandContext);
                clonedReferenceModels.add(newReferencedModel);

                // An unchanged key happens only for models from another workspace, which the
                // condition on the model's workspace above shows.
                if (Objects.equals(newKey, oldKey)) {
                    // If the keys are the same old references to the models that are stored in the same workspace should be changed
                    relationSession.updateModelRelationsForClonedModelFromSharedWorkspace(referencedModel, newReferencedModel);
                } else if (childModelIds.contains(referencedModel.getId())) {
                    relationSession.createRelation(newModel, newReferencedModel);
                }
            }

            ModelReferenceExtractorService referenceExtractorService = engineConfiguration.getModelReferenceExtractorService();
            // Keys that are not in the map are returned unchanged; for example a reference to key
            // "x" of a type with no entry still resolves to "x".
            BiFunction<ModelType, String, String> newKeyForOldKey = (modelType, oldKey) -> oldKeyToNewKeyMapping
                    .getOrDefault(modelType, Collections.emptyMap())
                    .getOrDefault(oldKey, oldKey);
            // References are rewritten only after every referenced model has been copied, so each
            // entry in the map is already present when the lookups run.
            ModelReferences newModelReferences = referenceExtractorService.extractAndUpdateReferences(newModel, newKeyForOldKey);
            relationSession.updateModelRelationsForParentModel(newModel, newModelReferences, null);
            ModelMetadataUtil.syncMetadataModelAndModelNode(newModel, true, true, true);

            // Each copied referenced model gets the same rewrite, relation update and metadata
            // sync as the root copy.
            for (ModelEntity referenceModel : clonedReferenceModels) {
                ModelReferences modelReferences = referenceExtractorService.extractAndUpdateReferences(referenceModel, newKeyForOldKey);
                relationSession.updateModelRelationsForParentModel(referenceModel, modelReferences, null);
                ModelMetadataUtil.syncMetadataModelAndModelNode(referenceModel, true, true, true);
            }
        } else {
            // Without reference cloning, no keys change, so the copy's metadata is synced and its
            // relations are rebuilt from its copied content.
            ModelMetadataUtil.syncMetadataModelAndModelNode(newModel, true, true, true);
            relationSession.updateModelRelationsForParentModel(newModel, null);
        }

        return newModel;
    }

    /**
     * Copies a referenced model under newKey into the given workspace with no overrides; name,
     * visibility, description and palette fields are taken directly from the referenced model, and
     * the returned entity is already inserted and tagged.
     */
    protected ModelEntity cloneReferenceModel(Model referenceModel, String newKey, Workspace workspace, ModelEntityManager modelEntityManager,
            CommandContext commandContext) {
        ModelEntity newModel = modelEntityManager.create();
        newModel.setKey(newKey);
        newModel.setVersion(1);
        newModel.setModelType(referenceModel.getModelType());
        newModel.setModelSubType(referenceModel.getModelSubType());
        newModel.setVisibility(referenceModel.getVisibility());
        newModel.setName(referenceModel.getName());
        newModel.setDescription(referenceModel.getDescription());
        newModel.setWorkspace(workspace);
        JsonNode modelNode = referenceModel.getModelJsonNode();
        if (modelNode != null) {
            modelNode = modelNode.deepCopy();
        }
        newModel.setModelJsonNode(modelNode);
        newModel.setCreated(commandContext.getClock().getCurrentTime());
        newModel.setCreatedBy(Authentication.getAuthenticatedUserId());
        newModel.setLastUpdated(newModel.getCreated());
        newModel.setLastUpdatedBy(newModel.getCreatedBy());

        newModel.setPaletteDefinitionCategory(referenceModel.getPaletteDefinitionCategory());
        newModel.setPaletteDefinitionKey(referenceModel.getPaletteDefinitionKey());

        // This call passes the command context, while execute passes the engine configuration.
        ModelLockingUtil.lockIfAutoLockOnCreateIsEnabled(newModel, commandContext);

        modelEntityManager.insert(newModel);

        Collection<ModelTag> referenceModelTags = referenceModel.getTags();
        if (referenceModelTags != null && !referenceModelTags.isEmpty()) {
            // The tag names are kept as a list here, so duplicate names are passed on to the tag
            // command as they are.
            Collection<String> tagNames = referenceModelTags.stream().map(ModelTag::getName).collect(Collectors.toList());
            Collection<ModelTag> newModelTags = new SetModelTagsForModelAndTenantId(tagNames, newModel.getId(), newModel.getTenantId()).execute(commandContext);
            newModel.setTags(newModelTags);
        } else {
            newModel.setTags(new ArrayList<>());
        }

        return newModel;
    }

    /**
     * Resolves the target workspace: an explicit workspaceId that cannot be found throws
     * FlowableObjectNotFoundException, and an empty one selects the source model's workspace.
     */
    protected Workspace findWorkspace(Model modelToClone, DesignEngineConfiguration engineConfiguration) {
        WorkspaceEntityManager entityManager = engineConfiguration.getEntityManagers().getWorkspaceEntityManager();
        if (StringUtils.isNotEmpty(workspaceId)) {
            WorkspaceEntity workspace = entityManager.findById(workspaceId);
            if (workspace == null) {
                throw new FlowableObjectNotFoundException("Cannot find workspace " + workspaceId + " in order to clone a model into it", Workspace.class);
            }
            return workspace;
        } else {
            // Clone model into the same workspace as the model it is created from
            return (Workspace) entityManager.findById(modelToClone.getWorkspaceId());
        }
    }

}
