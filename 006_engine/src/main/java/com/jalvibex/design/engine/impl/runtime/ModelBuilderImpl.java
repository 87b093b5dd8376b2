/*
 * Builds a new design model from fluent setter calls and, when create() runs it as a command,
 * checks the collected settings, resolves the target workspace, rejects a duplicate key, fills and
 * inserts a ModelEntity, attaches tags, generates starter content when none was given, validates
 * the result and records model relations. Setters only store values and reject combinations that
 * clash with options already set. The required-field checks wait until execute, so setters may be
 * called in any order within those exclusions.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.TextNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelBuilder;
import com.jalvibex.design.engine.api.validation.ModelValidationResult;
import com.jalvibex.design.engine.impl.cmd.SetModelTagsForModelAndTenantId;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.cache.ModelRelationSession;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.KeyUtil;
import com.jalvibex.design.engine.impl.util.ModelLockingUtil;
import com.jalvibex.design.engine.impl.util.ModelMetadataUtil;
import com.jalvibex.design.engine.impl.util.ModelUtil;
import com.jalvibex.design.engine.impl.util.WorkspaceUtil;
import com.jalvibex.design.engine.impl.validation.ModelValidatorImpl;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

/**
 * Acts both as the builder handed to callers and as the command the executor runs, so the builder
 * fields are the command's only input.
 */
public class ModelBuilderImpl implements ModelBuilder, Command<ModelEntity> {

    protected final CommandExecutor commandExecutor;

    protected String key;
    protected ModelType type;
    /**
     * Stays null unless publicModel, privateModel or internalModel is called; execute then uses
     * the model type's default visibility.
     */
    protected String visibility;
    protected String name;
    protected String description;
    protected String paletteDefinitionCategory;
    protected String paletteDefinitionKey;
    protected String tenantId;
    protected String workspaceKey;
    protected String workspaceId;
    protected String content;
    protected Collection<String> tags;
    /**
     * False unless useAsModelTemplate is called; copied onto the entity as is.
     */
    protected boolean template;
    /**
     * Must be given together with relatedModelType (checked in execute), and neither may be
     * combined with content.
     */
    protected String relatedModelKey;
    protected ModelType relatedModelType;

    public ModelBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public ModelBuilder key(String key) {
        this.key = key;
        return this;
    }

    @Override
    public ModelBuilder type(ModelType type) {
        this.type = type;
        return this;
    }

    @Override
    public ModelBuilder publicModel() {
        this.visibility = "public";
        return this;
    }

    public ModelBuilder privateModel() {
        this.visibility = "private";
        return this;
    }

    public ModelBuilder internalModel() {
        this.visibility = "internal";
        return this;
    }

    @Override
    public ModelBuilder name(String name) {
        this.name = name;
        return this;
    }

    public ModelBuilder description(String description) {
        this.description = description;
        return this;
    }

    public ModelBuilder paletteDefinitionCategory(String paletteDefinitionCategory) {
        this.paletteDefinitionCategory = paletteDefinitionCategory;
        return this;
    }

    public ModelBuilder paletteDefinitionKey(String paletteDefinitionKey) {
        this.paletteDefinitionKey = paletteDefinitionKey;
        return this;
    }

    /**
     * Only rejects a workspaceId that was set earlier; tenantId is meant to go with workspaceKey,
     * since execute needs both when no workspaceId is given.
     */
    public ModelBuilder tenantId(String tenantId) {
        if (StringUtils.isNotEmpty(workspaceId)) {
            throw new FlowableIllegalArgumentException("Cannot combine tenantId(String) with workspaceId(String)");
        }
        this.tenantId = tenantId;
        return this;
    }

    public ModelBuilder workspaceKey(String workspaceKey) {
        if (StringUtils.isNotEmpty(workspaceId)) {
            throw new FlowableIllegalArgumentException("Cannot combine workspaceKey(String) with workspaceId(String)");
        }
        this.workspaceKey = workspaceKey;
        return this;
    }

    @Override
    public ModelBuilder workspaceId(String workspaceId) {
        if (StringUtils.isNotEmpty(workspaceKey)) {
            throw new FlowableIllegalArgumentException("Cannot combine workspaceId(String) with workspaceKey(String)");
        }
        if (StringUtils.isNotEmpty(tenantId)) {
            throw new FlowableIllegalArgumentException("Cannot combine workspaceId(String) with tenantId(String)");
        }
        this.workspaceId = workspaceId;
        return this;
    }

    /**
     * Passing null is accepted and leaves content unset, which makes execute ask the content
     * creator service for generated content.
     */
    public ModelBuilder content(String content) {
        if (relatedModelKey != null) {
            throw new FlowableIllegalArgumentException("Cannot combine content(String) with relatedModelKey(String)");
        }
        if (relatedModelType != null) {
            throw new FlowableIllegalArgumentException("Cannot combine content(String) with relatedModelType(ModelType)");
        }
        this.content = content;
        return this;
    }

    /**
     * Copies into a LinkedHashSet, so duplicates are dropped while first-seen order is kept: ["a",
     * "b", "a"] becomes ["a", "b"].
     */
    public ModelBuilder tags(Collection<String> tags) {
        if (tags != null) {
            this.tags = new LinkedHashSet<>(tags);
        } else {
            this.tags = null;
        }
        return this;
    }

    public ModelBuilder useAsModelTemplate() {
        this.template = true;
        return this;
    }

    /**
     * Unlike most setters, this one checks its own argument at once: an empty or null key throws
     * here rather than in execute.
     */
    public ModelBuilder relatedModelKey(String relatedModelKey) {
        if (StringUtils.isEmpty(relatedModelKey)) {
            throw new FlowableIllegalArgumentException("relatedModelKey is empty");
        }
        if (content != null) {
            throw new FlowableIllegalArgumentException("Cannot combine relatedModelKey(String) with content(String)");
        }
        this.relatedModelKey = relatedModelKey;
        return this;
    }

    public ModelBuilder relatedModelType(ModelType relatedModelType) {
        if (relatedModelType == null) {
            throw new FlowableIllegalArgumentException("relatedModelType is null");
        }
        if (content != null) {
            throw new FlowableIllegalArgumentException("Cannot combine relatedModelType(ModelType) with content(String)");
        }
        this.relatedModelType = relatedModelType;
        return this;
    }

    @Override
    public Model create() {
        return commandExecutor.execute(this);
    }

    @Override
    public ModelEntity execute(CommandContext commandContext) {

        // The key must be non-empty before KeyUtil checks its format.
        if (StringUtils.isEmpty(key)) {
            throw new FlowableIllegalArgumentException("model key has to be provided");
        }
        KeyUtil.validateKey(key, "model key");

        if (type == null) {
            throw new FlowableIllegalArgumentException("model type has to be provided");
        }

        // Without a workspaceId, both tenantId and workspaceKey are required, because
        // determineWorkspace resolves by that pair.
        if (workspaceId == null) {
            if (tenantId == null) {
                throw new FlowableIllegalArgumentException("tenantId or workspaceId has to be provided");
            }
            if (workspaceKey == null) {
                throw new FlowableIllegalArgumentException("workspaceKey or workspaceId has to be provided");
            }
        }

        // The related key and type are all-or-nothing: one without the other throws.
        if (relatedModelKey != null) {
            if (relatedModelType == null) {
                throw new FlowableIllegalArgumentException("relatedModelType has to be provided when providing relatedModelKey");
            }
        } else if (relatedModelType != null) {
            throw new FlowableIllegalArgumentException("relatedModelKey has to be provided when providing relatedModelType");
        }

        // Resolved first because the duplicate lookup, the package check and the related-model
        // lookup all use this workspace.
        Workspace workspace = determineWorkspace(commandContext);

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelEntityManager modelEntityManager = engineConfiguration.getEntityManagers().getModelEntityManager();

        Model matchingModel = null;
        // Form and page share one lookup that is given both types, so the key check covers both of
        // them; the lookup still receives the requested type.
        if (ModelType.form == type || ModelType.page == type) {
            matchingModel = ModelUtil.findModelWithTypesForWorkspace(key, Arrays.asList(ModelType.form, ModelType.page), type, workspace.getId(),
                    engineConfiguration);
        } else {
            matchingModel = ModelUtil.findModelForWorkspace(key, type, workspace.getId(), engineConfiguration);
        }
        // A match found in a different workspace does not block creation; it is kept and later
        // used to copy relations when its type equals the new type.
        if (matchingModel != null && Objects.equals(matchingModel.getWorkspaceId(), workspace.getId())) {
            throw new FlowableConflictException(type + " model with key " + key + " already exists in the " + workspace.getKey() + " workspace");
        }

        // Only package model types are checked: such a type must match the package type the
        // workspace allows, otherwise creation is forbidden.
        if (PackageType.isPackageModel(type) && !type.matches(workspace.getAllowedPackageType().modelType())) {
            throw new FlowableForbiddenException("Not allowed to create " + type + " model. Workspace " + workspace.getKey()
                    + " in tenant " + workspace.getTenantId() + " only allows " + workspace.getAllowedPackageType() + " packages");
        }

        Model relatedModel = null;
        if (relatedModelKey != null) {
            // The only supported pairing is a form model related to a dataObject model; any other
            // combination throws before the lookup.
            if (relatedModelType != ModelType.dataObject || type != ModelType.form) {
                throw new FlowableIllegalArgumentException("Unsupported combination of model type " + type + " with related model type " + relatedModelType);
            }

            relatedModel = ModelUtil.findModelForWorkspace(relatedModelKey, relatedModelType, workspace.getId(), engineConfiguration);
            if (relatedModel == null) {
                throw new FlowableObjectNotFoundException("Related " + relatedModelType + " model with key " + relatedModelKey + " does not exist", Model.class);
            }
        }

        ModelEntity model = modelEntityManager.create();

        // A local copy is used so the builder's own visibility field stays null when the type
        // default applies.
        String visibility = this.visibility;
        if (visibility == null) {
            visibility = type.defaultVisibility();
        }

        model.setKey(key);
        model.setVersion(1);
        model.setModelType(type);
        model.setVisibility(visibility);
        // A blank or null name falls back to the key: name "  " with key "orders" gives the name
        // "orders".
        model.setName(StringUtils.defaultIfBlank(name, key));
        model.setDescription(description);
        model.setPaletteDefinitionCategory(paletteDefinitionCategory);
        model.setPaletteDefinitionKey(paletteDefinitionKey);
        if (content != null) {
            // Liquibase content is stored as a plain text node; every other type must parse as
            // JSON, and a parse failure surfaces as an UncheckedIOException.
            if (type != ModelType.liquibase) {
                try {
                    model.setModelJsonNode(engineConfiguration.getObjectMapper().readTree(content));
                } catch (JsonProcessingException e) {
                    throw new UncheckedIOException("Failed to read content", e);
                }
            } else {
                model.setModelJsonNode(TextNode.valueOf(content));
            }
        }
        // Created and last-updated share one clock reading, and the creating user is also recorded
        // as the last updater.
        model.setCreated(commandContext.getClock().getCurrentTime());
        model.setCreatedBy(Authentication.getAuthenticatedUserId());
        model.setLastUpdated(model.getCreated());
        model.setLastUpdatedBy(model.getCreatedBy());
        model.setWorkspace(workspace);
        model.setTemplate(template);

        // Applied before insert, so any lock set here is part of the inserted entity.
        ModelLockingUtil.lockIfAutoLockOnCreateIsEnabled(model, engineConfiguration);

        modelEntityManager.insert(model);

        Collection<ModelTag> newModelTags;
        // Tags are set only after insert and use the model id and tenant id; with null or empty
        // tags the model gets an empty list.
        if (tags != null && !tags.isEmpty()) {
            newModelTags = new SetModelTagsForModelAndTenantId(tags, model.getId(), model.getTenantId()).execute(commandContext);
        } else {
            newModelTags = new ArrayList<>();
        }
        model.setTags(newModelTags);

        // Generated content only applies when the caller supplied none; the related model is
        // passed so a form can be seeded from its dataObject, and a null result leaves the model
        // without content.
        if (content == null) {
            NewModelContent newContent = engineConfiguration.getModelContentCreatorService().createNewContent(model, relatedModel);
            if (newContent != null) {
                model.setModelJsonNode(newContent.getModelNode());
                model.setModelSvg(newContent.getModelSvg());
                model.setThumbnail(newContent.getThumbnail());
            }
        }

        // Runs after content is final, so the stored validation status reflects the generated or
        // supplied content.
        ModelValidationResult result = ModelValidatorImpl.validate(model, commandContext);
        model.setValidationStatus(result.getValidationStatus());

        ModelMetadataUtil.syncMetadataModelAndModelNode(model);

        ModelRelationSession relationSession = commandContext.getSession(ModelRelationSession.class);
        // Relations are copied only from a match of exactly the new type, so a page match found
        // while creating a form is skipped here.
        if (matchingModel != null && matchingModel.getModelType() == type) {
            relationSession.updateModelRelationsForClonedModelFromSharedWorkspace(matchingModel, model);
        }

        // The new model's own relations are then recorded as a parent with no previous model.
        relationSession.updateModelRelationsForParentModel(model, null);

        return model;
    }

    /**
     * An id lookup that finds nothing throws; otherwise the tenant and workspace key pair is
     * handed to WorkspaceUtil.
     */
    protected Workspace determineWorkspace(CommandContext commandContext) {
        if (StringUtils.isNotEmpty(workspaceId)) {
            Workspace workspace = CommandContextUtil.getWorkspaceEntityManager(commandContext).findById(workspaceId);
            if (workspace == null) {
                throw new FlowableObjectNotFoundException("Workspace with id " + workspaceId + " does not exist", Workspace.class);
            }
            return workspace;

        } else {
            return WorkspaceUtil.findWorkspace(tenantId, workspaceKey, commandContext);
        }
    }

}
