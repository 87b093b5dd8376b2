/*
 * Exports one design model, either its current state or a stored history version, as a set of
 * assets. Callers set the model id and an optional version, user and tenant through the fluent
 * setters, then call export, which runs execute through the command executor. execute loads the
 * model and builds a model context and an ExportContextImpl for the chosen source. It then picks
 * the exporter registered for the model type and lets it add assets to the context, which is
 * returned as the result.
 */
package com.jalvibex.design.engine.impl.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.history.ModelHistory;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelExportResult;
import com.jalvibex.design.engine.api.runtime.ModelExporter;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class ModelExporterImpl implements ModelExporter, Command<ModelExportResult> {
    
    protected final CommandExecutor commandExecutor;
    
    protected String modelId;
    /**
     * Stays null unless version() is called; null selects the current model, and any value selects
     * that history version.
     */
    protected Integer version;
    protected String userId;
    protected String userTenantId;
    
    public ModelExporterImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public ModelExporter modelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    @Override
    public ModelExporter version(int version) {
        this.version = version;
        return this;
    }

    @Override
    public ModelExporter userId(String userId) {
        this.userId = userId;
        return this;
    }

    @Override
    public ModelExporter userTenantId(String userTenantId) {
        this.userTenantId = userTenantId;
        return this;
    }

    @Override
    public ModelExportResult export() {
        return commandExecutor.execute(this);
    }

    @Override
    public ModelExportResult execute(CommandContext commandContext) {
        // Checked first, before any lookup, so a missing id fails with an argument error rather
        // than a not-found error.
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }
        
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelEntityManager modelEntityManager = engineConfiguration.getEntityManagers().getModelEntityManager();
        // Loaded with tags even for a history export, since the current model supplies the
        // template flag and the model type used to pick the exporter.
        Model model = modelEntityManager.findByIdWithTags(modelId);
        if (model == null) {
            throw new FlowableObjectNotFoundException("Cannot find model with id " + modelId, Model.class);
        }
        
        ScopedModelExporter.ModelContext modelContext;
        ExportContextImpl context;
        if (version == null) {
            modelContext = new RuntimeExportModelContext(model);
            
            // Child models of the current model, including those from shared workspaces and with
            // content, are passed to the export context; history exports pass an empty list
            // instead.
            List<Model> childModels = modelEntityManager.createModelQuery()
                    .parentModelId(model.getId())
                    .workspaceId(model.getWorkspaceId())
                    .includeSharedWorkspaceModels()
                    .includeContent()
                    .list();
            
            context = new ExportContextImpl(model, model.getWorkspaceKey(), childModels, userId, userTenantId);
            
        } else {
            ModelHistory modelHistory = engineConfiguration.getEntityManagers().getModelHistoryEntityManager()
                    .createModelHistoryQuery()
                    .modelId(model.getId())
                    .version(version)
                    .includeContent()
                    .singleResult();
            
            // A version that was never stored fails with a not-found error naming both the version
            // and the model id.
            if (modelHistory == null) {
                throw new FlowableObjectNotFoundException("Cannot find history model with version " + version + " for model with id " + modelId,
                        ModelHistory.class);
            }
            
            JsonNode jsonNode = parseModelHistoryJsonNode(engineConfiguration, modelHistory);
            Collection<String> tags = parseModelHistoryTags(engineConfiguration, modelHistory);
            
            modelContext = new HistoryExportModelContext(modelHistory, jsonNode, tags, model.isTemplate());
            
            context = new ExportContextImpl(modelHistory, modelHistory.getWorkspaceKey(), Collections.emptyList(), userId, userTenantId);
        }
        
        // The exporter comes from the configuration's map keyed by the current model's type; the
        // history record's own type plays no part in this choice.
        ScopedModelExporter exporter = engineConfiguration.getScopedModelExporters().get(model.getModelType());
        exporter.exportModelAssets(modelContext, context);
        
        return context;
    }

    protected JsonNode parseModelHistoryJsonNode(DesignEngineConfiguration engineConfiguration, ModelHistory modelHistory) {
        if (modelHistory.getModelEditorJson() != null) {
            // Liquibase content is XML, not JSON, so it is wrapped whole as a text node instead of
            // being parsed.
            if (ModelType.liquibase.matches(modelHistory.getModelType())) {
                return TextNode.valueOf(modelHistory.getModelEditorJson());
            }
            
            try {
                return engineConfiguration.getObjectMapper().readTree(modelHistory.getModelEditorJson());
            } catch (JsonProcessingException e) {
                throw new FlowableException("Failed to parse history  model to json", e);
            }
        }
        return null;
    }

    protected Collection<String> parseModelHistoryTags(DesignEngineConfiguration engineConfiguration, ModelHistory modelHistory) {
        if (modelHistory.getTagsJson() != null) {
            try {
                // Tags are stored as a JSON array of objects; for [{"name":"a"},{"name":""},{}]
                // only "a" is kept, since empty and missing names are skipped.
                JsonNode tagsArrayNode = engineConfiguration.getObjectMapper().readTree(modelHistory.getTagsJson());
                Collection<String> tags = new ArrayList<>(tagsArrayNode.size());
                for (JsonNode tagNode : tagsArrayNode) {
                    String tagName = tagNode.path("name").asText(null);
                    if (StringUtils.isNotEmpty(tagName)) {
                        tags.add(tagName);
                    }
                }

                return tags;
            } catch (JsonProcessingException e) {
                throw new FlowableException("Failed to parse history model tags", e);
            }
        }

        // No stored tags yields an empty list, not null.
        return Collections.emptyList();
    }
}
