/*
 * Collects the assets produced while exporting a model and answers lookups of other models by key
 * and type. Exporters receive it as the shared Context and call addAsset; the caller then reads
 * the results through getExportedContents as the ModelExportResult. The models passed to the
 * constructor are indexed once, first by model type and then by key, and assets keep the order in
 * which they were added.
 */
package com.jalvibex.design.engine.impl.export;

import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelExportResult;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.flowable.common.engine.api.FlowableException;

public class ExportContextImpl implements ScopedModelExporter.Context, ModelExportResult {

    /**
     * Keyed by asset name and insertion-ordered, so getExportedContents returns assets in the
     * order they were added.
     */
    protected final Map<String, ExportedContent> content = new LinkedHashMap<>();

    protected final BaseModel exportedModel;
    protected final String workspaceKey;
    protected final String userId;
    protected final String userTenantId;
    /**
     * Built once in the constructor. Each per-type inner map is keyed by model key.
     */
    protected final Map<ModelType, Map<String, Model>> models;

    public ExportContextImpl(BaseModel exportedModel, String workspaceKey, Collection<Model> models, String userId,String userTenantId) {
        this.exportedModel = exportedModel;
        this.workspaceKey = workspaceKey;
        this.userId = userId;
        this.userTenantId = userTenantId;
        this.models = new EnumMap<>(ModelType.class);
        for (Model model : models) {
            // computeIfAbsent creates the inner map the first time a type is seen. If two models
            // share both type and key, the later one replaces the earlier.
            this.models.computeIfAbsent(model.getModelType(), key -> new HashMap<>()).put(model.getKey(), model);
        }
    }

    public BaseModel getModel() {
        return exportedModel;
    }

    @Override
    public String getWorkspaceKey() {
        return workspaceKey;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserTenantId() {
        return userTenantId;
    }

    @Override
    public Collection<ExportedContent> getExportedContents() {
        // Returns the map's live values view rather than a copy, so assets added later also appear
        // in it.
        return content.values();
    }

    @Override
    public void addAsset(String name, byte[] resources) {
        // Asset names must be unique across the whole export. A second add with the same name
        // throws FlowableException and leaves the first bytes in place.
        if (!content.containsKey(name)) {
            content.put(name, new ExportedContentImpl(name, resources));
        } else {
            throw new FlowableException("Asset with name " + name + " already exists");
        }
    }

    @Override
    public Model getModel(String modelKey, ModelType type) {
        // A type with no models falls back to an empty map, so an unknown type or key gives null
        // instead of an exception.
        return models.getOrDefault(type, Collections.emptyMap()).get(modelKey);
    }

    @Override
    public boolean hasModel(String modelKey, ModelType type) {
        return models.getOrDefault(type, Collections.emptyMap()).containsKey(modelKey);
    }
}
