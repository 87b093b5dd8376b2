/*
 * Applies a partial update to one stored model inside an engine command. The fluent setters record
 * the requested changes on the builder, and `update()` hands the builder to the command executor,
 * which calls `execute` with a `CommandContext`. `execute` loads the model, checks the lock,
 * optionally archives the current state as history, then applies only the changes that were
 * requested. If anything changed, it stamps the update time and user, syncs metadata into the
 * model node, and pushes the same timestamp to the package models that contain it.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.TextNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelUpdateBuilder;
import com.jalvibex.design.engine.api.validation.ModelValidationResult;
import com.jalvibex.design.engine.impl.cmd.SetModelTagsForModelAndTenantId;
import com.jalvibex.design.engine.impl.persistence.cache.ModelRelationSession;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelHistoryEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelHistoryEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.ModelLockingUtil;
import com.jalvibex.design.engine.impl.util.ModelMetadataUtil;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.design.engine.impl.validation.ModelValidatorImpl;

import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class ModelUpdateBuilderImpl implements ModelUpdateBuilder, Command<Model> {

    protected final CommandExecutor commandExecutor;
    protected String modelId;
    
    protected String name;
    /**
     * Each `*Set` flag records that its setter was called, so a setter called with null still
     * clears the value in `execute`, while a field never touched is left as stored.
     */
    protected boolean nameSet;
    
    protected String description;
    protected boolean descriptionSet;
    
    /**
     * Null means "leave tags alone"; any non-null collection, even an empty one, replaces the
     * model's tags in `execute`.
     */
    protected Collection<String> tags;
    
    protected String modelContent;
    protected String modelSvg;
    protected byte[] thumbnail;
    
    protected boolean modelContentSet;
    protected boolean modelSvgSet;
    protected boolean thumbnailSet;
    
    /**
     * When true, `execute` copies the current model into history and increments its version before
     * any other change is applied.
     */
    protected boolean newVersion;
    
    protected String updateUserId;
    
    /**
     * Boxed so that null means "not requested"; otherwise the value is applied only when it
     * differs from the model's current flag.
     */
    protected Boolean template;
    
    /**
     * On by default, so every update checks the lock unless `withoutLockCheck()` is called.
     */
    protected boolean checkLock = true;

    public ModelUpdateBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public ModelUpdateBuilder modelId(String modelId) {
        if (modelId == null) {
            throw new FlowableIllegalArgumentException("modelId is null");
        }
        this.modelId = modelId;
        return this;
    }

    @Override
    public ModelUpdateBuilder name(String name) {
        if (name == null) {
            throw new FlowableIllegalArgumentException("name is null");
        }
        this.name = name;
        this.nameSet = true;
        return this;
    }

    @Override
    public ModelUpdateBuilder description(String description) {
        this.description = description;
        this.descriptionSet = true;
        return this;
    }

    @Override
    public ModelUpdateBuilder tags(Collection<String> tags) {
        if (tags != null) {
            // Copying into a `LinkedHashSet` drops duplicates but keeps first-seen order, e.g. [a,
            // b, a] becomes [a, b], and later changes to the caller's collection do not reach the
            // builder.
            this.tags = new LinkedHashSet<>(tags);
        } else {
            // An empty set rather than null, so `tags(null)` still counts as a request and removes
            // all tags.
            this.tags = Collections.emptySet();
        }
        return this;
    }
    
    @Override
    public ModelUpdateBuilder content(String modelContent) {
        this.modelContent = modelContent;
        this.modelContentSet = true;
        return this;
    }
    
    @Override
    public ModelUpdateBuilder svg(String modelSvg) {
        this.modelSvg = modelSvg;
        this.modelSvgSet = true;
        return this;
    }
    
    @Override
    public ModelUpdateBuilder thumbnail(byte[] thumbnal) {
        this.thumbnail = thumbnal;
        this.thumbnailSet = true;
        return this;
    }

    @Override
    public ModelUpdateBuilder newVersion() {
        this.newVersion = true;
        return this;
    }
    
    @Override
    public ModelUpdateBuilder updateUserId(String userId) {
        // `isEmpty` rejects both null and "", so the lock check never receives an explicitly empty
        // user id.
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }
        this.updateUserId = userId;
        return this;
    }

    @Override
    public ModelUpdateBuilder useAsModelTemplate(boolean template) {
        this.template = template;
        return this;
    }

    @Override
    public ModelUpdateBuilder withoutLockCheck() {
        this.checkLock = false;
        return this;
    }

    @Override
    public Model update() {
        // The executor supplies the command context and calls back into `execute`; the returned
        // model is the entity that was changed there.
        return commandExecutor.execute(this);
    }

    @Override
    public Model execute(CommandContext commandContext) {
        // Checked again here because `modelId(...)` is optional on the builder and may never have
        // been called.
        if (modelId == null) {
            throw new FlowableIllegalArgumentException("modelId is null");
        }

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelEntityManager modelEntityManager = engineConfiguration.getEntityManagers().getModelEntityManager();
        ModelEntity model = modelEntityManager.findByIdWithTags(modelId);
        if (model == null) {
            throw new FlowableObjectNotFoundException("Model " + modelId + " does not exist", Model.class);
        }

        if (checkLock) {
            // `updateUserId` is null here if the caller never set it.
            ModelLockingUtil.validatePermissionForModelSave(model, updateUserId, engineConfiguration);
        }

        PaletteUtil.changePaletteDefinitionKeyIfNeeded(model, engineConfiguration.getPaletteRepositoryService());

        // The history copy is taken before the version bump and before any field change, so it
        // holds the prior state, e.g. version 3 goes to history and the model continues as version
        // 4. On its own, `newVersion` does not set `modelUpdated`, so no last-updated stamp
        // follows.
        if (newVersion) {
            createNewModelHistory(model, engineConfiguration);
            model.setVersion(model.getVersion() + 1);
        }

        boolean modelUpdated = false;
        if (modelContentSet) {
            modelUpdated = true;
            // Null content clears the node; for the `liquibase` type the raw string is kept as a
            // single text node instead of being parsed as JSON.
            if (modelContent == null) {
                model.setModelJsonNode(null);
            } else if (ModelType.liquibase.matches(model)) {
                model.setModelJsonNode(TextNode.valueOf(modelContent));
            } else {
                try {
                    model.setModelJsonNode(engineConfiguration.getObjectMapper().readTree(modelContent));
                } catch (JsonProcessingException e) {
                    // A malformed JSON string aborts the whole command with an unchecked
                    // exception, so no partial update goes through.
                    throw new UncheckedIOException("failed to read model content", e);
                }
            }

            // Validation status and model relations are recomputed only when content was set;
            // name, description or tag changes leave them as they were.
            ModelValidationResult result = ModelValidatorImpl.validate(model, commandContext);
            model.setValidationStatus(result.getValidationStatus());

            ModelRelationSession modelRelationSession = commandContext.getSession(ModelRelationSession.class);
            modelRelationSession.updateModelRelationsForParentModel(model, null);
        }
        
        if (modelSvgSet) {
            modelUpdated = true;
            model.setModelSvg(modelSvg);
        }
        
        if (thumbnailSet) {
            modelUpdated = true;
            model.setThumbnail(thumbnail);
        }
        
        if (nameSet) {
            modelUpdated = true;
            model.setName(name);
        }
        
        if (descriptionSet) {
            modelUpdated = true;
            // The length limit depends on the model type: 255 for form and page, 500 for user,
            // 2000 for bpmn, cmmn and dataObject, and none for other types. For example, a
            // 300-character description fails on a form but is accepted on a bpmn model. A null
            // description skips the checks and clears the field.
            if (description != null) {
                if (model.getModelType() == ModelType.form || model.getModelType() == ModelType.page) {
                    if (description.length() > 255) {
                        throw new FlowableIllegalArgumentException("description max length is 255 characters");
                    }

                } else if (model.getModelType() == ModelType.user) {
                    if (description.length() > 500) {
                        throw new FlowableIllegalArgumentException("description max length is 500 characters");
                    }

                } else if (model.getModelType() == ModelType.bpmn || model.getModelType() == ModelType.cmmn
                        || model.getModelType() == ModelType.dataObject) {
                    if (description.length() > 2000) {
                        throw new FlowableIllegalArgumentException("description max length is 2000 characters");
                    }
                }
            }
            model.setDescription(description);
        }
        
        if (tags != null) {
            modelUpdated = true;
            // The tag command runs in the same command context and is scoped to the model's
            // tenant; the tags it returns replace the model's tag list.
            model.setTags(new SetModelTagsForModelAndTenantId(tags, modelId, model.getTenantId()).execute(commandContext));
        }
        
        // Unboxing is safe here because of the null check; requesting the flag the model already
        // has is not counted as an update.
        if (template != null && template != model.isTemplate()) {
            modelUpdated = true;
            model.setTemplate(template);
        }

        if (modelUpdated) {
            // The last-updated user comes from the thread's authenticated user, not from
            // `updateUserId`.
            model.setLastUpdatedBy(Authentication.getAuthenticatedUserId());
            model.setLastUpdated(engineConfiguration.getClock().getCurrentTime());

            // The `nameSet` and `descriptionSet` flags tell the sync which of those two values
            // were changed by this call.
            ModelMetadataUtil.syncMetadataModelAndModelNode(model, false, nameSet, descriptionSet);

            ModelRelationSession modelRelationSession = commandContext.getSession(ModelRelationSession.class);
            // Each containing package model gets the child's new timestamp and user, so a change
            // to a child also shows up on its packages.
            Collection<String> packageModelIds = modelRelationSession.findPackageModelIdsForChildModel(model.getId());
            for (String packageModelId : packageModelIds) {
                // The id "none" is skipped and never passed to `updateLastUpdateTime`.
                if (!"none".equals(packageModelId)) {
                    modelEntityManager.updateLastUpdateTime(packageModelId, model.getLastUpdated(), model.getLastUpdatedBy());
                }
            }
        }

        return model;
    }

    /**
     * Builds a history entity from the model's current state and inserts it; it must run before
     * the model is changed in order to capture the old values.
     */
    protected void createNewModelHistory(Model model, DesignEngineConfiguration engineConfiguration) {
        ModelHistoryEntityManager historyEntityManager = engineConfiguration.getEntityManagers().getModelHistoryEntityManager();
        ModelHistoryEntity modelHistory = historyEntityManager.createCopy(model);
        historyEntityManager.insert(modelHistory);
    }
}
