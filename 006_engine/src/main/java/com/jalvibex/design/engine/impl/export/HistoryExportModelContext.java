/*
 * Supplies the values an exporter reads when exporting a model history entry instead of the
 * current model. Everything comes from the constructor except the workspace key, which is read
 * from the history entry on each call. App key and name are always null, so the exporters never
 * write appKey or appName for a history export. The four-argument constructor leaves model
 * resources excluded.
 */
package com.jalvibex.design.engine.impl.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.history.ModelHistory;

import java.util.Collection;

public class HistoryExportModelContext implements ScopedModelExporter.ModelContext {

    protected final ModelHistory model;
    protected final JsonNode modelJsonNode;
    protected final Collection<String> tags;
    protected final boolean modelTemplate;
    protected final boolean includeModelResources;

    public HistoryExportModelContext(ModelHistory model, JsonNode modelJsonNode, Collection<String> tags, boolean modelTemplate, boolean includeModelResources) {
        this.model = model;
        this.modelJsonNode = modelJsonNode;
        this.tags = tags;
        this.modelTemplate = modelTemplate;
        this.includeModelResources = includeModelResources;
    }

    public HistoryExportModelContext(ModelHistory model, JsonNode modelJsonNode, Collection<String> tags, boolean modelTemplate) {
        this(model, modelJsonNode, tags, modelTemplate, false);
    }

    @Override
    public BaseModel getModel() {
        return model;
    }

    @Override
    public String getWorkspaceKey() {
        return model.getWorkspaceKey();
    }

    @Override
    public String getAppKey() {
        return null;
    }

    @Override
    public String getAppName() {
        return null;
    }

    @Override
    public boolean isModelTemplate() {
        return modelTemplate;
    }

    @Override
    public JsonNode getModelJsonNode() {
        return modelJsonNode;
    }

    @Override
    public Collection<String> getTags() {
        return tags;
    }

    @Override
    public boolean isIncludeModelResources() {
        return includeModelResources;
    }
}
