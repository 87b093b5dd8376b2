/*
 * Builds the JSON definition of a plugin package by serving the package exporter's definition hook
 * with a plugin-specific builder. Key, name and description come from the model entity, while
 * version, theme, icon and order come from the model's stored JSON. The release date is read from
 * the configured clock, and a version that is not three dot-separated numbers aborts the export.
 * Inherited helpers then add template, workspace, tag, child-relation and document-resource data,
 * and an optional interceptor may replace the finished node.
 */
package com.jalvibex.design.engine.impl.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalStateException;

public class PluginScopedModelExporter extends PackageScopedModelExporter {
    
    /**
     * Matches the whole string only: "1.2.3" and "10.0.42" pass, while "1.2", "v1.2.3" and
     * "1.2.3-beta" fail.
     */
    protected static final Pattern VERSION_REGEX = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)$");

    public PluginScopedModelExporter(DesignEngineConfiguration configuration) {
        super(configuration, ".plugin");
    }
    
    @Override
    protected JsonNode getPackageDefinitionJson(ModelContext packageModelContext, Context context) {
        // Delegating here means the package export path produces the plugin definition rather than
        // a generic package one.
        return getPluginDefinitionJson(packageModelContext, context);
    }
    
    protected JsonNode getPluginDefinitionJson(ModelContext pluginModelContext, Context context) {
        BaseModel pluginModel = pluginModelContext.getModel();
        
        ObjectNode definitionNode = configuration.getObjectMapper().createObjectNode();
        
        JsonNode node = pluginModelContext.getModelJsonNode();
        // A MissingNode lets the path(...) reads below fall back to their defaults instead of
        // failing on a null node.
        if (node == null) {
            node = MissingNode.getInstance();
        }

        definitionNode.put("key", pluginModel.getKey());
        definitionNode.put("name", pluginModel.getName());
        definitionNode.put("description", pluginModel.getDescription());
        // The release date is the moment of export, formatted as an ISO-8601 instant, so exporting
        // the same model twice gives different output.
        definitionNode.put("releaseDate", configuration.getClock().getCurrentTime().toInstant().toString());
        
        // Only an absent or null version defaults to "0.0.1"; a numeric JSON value such as 1
        // becomes the text "1" and is rejected by the check below.
        String version = node.path("version").asText("0.0.1");
        if (!VERSION_REGEX.matcher(version).matches()) {
            throw new FlowableIllegalStateException("Plugin model " + pluginModel.getKey() 
                + " in workspace " + pluginModel.getWorkspaceKey()
                + " in tenant " + pluginModel.getTenantId()
                + " uses incorrect version format " + version + ". Format should be X.Y.Z");
        }
        definitionNode.put("version", version);

        // asText(null) yields null when the field is missing, so theme and icon are always
        // written, possibly as JSON null, unlike order, which is left out when absent.
        definitionNode.put("theme", node.path("theme").asText(null));
        definitionNode.put("icon", node.path("icon").asText(null));
        
        String paletteDefinitionCategory = pluginModel.getPaletteDefinitionCategory();
        // Both null and "" fall back to the "engage" category.
        if (StringUtils.isEmpty(paletteDefinitionCategory)) {
            paletteDefinitionCategory = "engage";
        }
        definitionNode.put("paletteDefinitionCategory", paletteDefinitionCategory);
        
        String order = node.path("order").asText(null);
        if (order != null) {
            definitionNode.put("order", order);
        }
        
        addModelTemplateAsExtension(definitionNode, pluginModelContext);
        addWorkspaceInfoAsExtension(definitionNode, pluginModelContext, context);
        addTagsAsExtension(definitionNode, pluginModelContext.getTags());
        
        addChildRelations(context, pluginModel, definitionNode);
        addPackageDocumentModelResources(pluginModelContext, context, definitionNode);
        
        if (configuration.getModelExportInterceptor() != null) {
            // A null result from the interceptor keeps the node built above.
            ObjectNode interceptedPluginModel = configuration.getModelExportInterceptor().interceptPluginModelExport(definitionNode, pluginModelContext, context);
            if (interceptedPluginModel != null) {
                definitionNode = interceptedPluginModel;
            }
        }
        
        return definitionNode;
    }
}
