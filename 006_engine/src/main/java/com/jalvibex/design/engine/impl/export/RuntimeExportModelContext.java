/*
 * Adapts a runtime Model to the ModelContext that exporters read, passing workspace, template
 * flag, JSON and tags straight through from the model. App key and app name are not taken from the
 * model: they stay null until the setters are called, so a caller exporting within an app must set
 * them before handing the context to an exporter. Whether model resources are included is fixed at
 * construction.
 */
package com.jalvibex.design.engine.impl.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.runtime.Model;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

public class RuntimeExportModelContext implements ScopedModelExporter.ModelContext {
    
    protected final Model model;
    protected final boolean includeModelResources;
    
    protected String appKey;
    protected String appName;

    public RuntimeExportModelContext(Model model, boolean includeModelResources) {
        this.model = model;
        this.includeModelResources = includeModelResources;
    }
    
    public RuntimeExportModelContext(Model model) {
        // This form leaves model resources out of the export.
        this(model, false);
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
        return appKey;
    }
    
    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public boolean isModelTemplate() {
        return model.isTemplate();
    }

    @Override
    public JsonNode getModelJsonNode() {
        return model.getModelJsonNode();
    }
    
    @Override
    public Collection<String> getTags() {
        Collection<ModelTag> tags = model.getTags();
        // Null or empty tags yield an immutable empty set; otherwise the result is a list of tag
        // names in the model's order, with duplicates kept.
        if (tags != null && !tags.isEmpty()) {
            return tags.stream().map(ModelTag::getName).collect(Collectors.toList());
            
        } else {
            return Collections.emptySet();
        }
    }
    
    @Override
    public boolean isIncludeModelResources() {
        return includeModelResources;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

}
