/*
 * Exports a plugin task model as one JSON asset named "<key>.pluginTask". A copy of the model's
 * stored JSON, or an empty object, is overlaid with name, key and any non-empty description.
 * Inherited helpers then add template, workspace and tag extensions, and an optional interceptor
 * may replace the node before it is serialized.
 */
package com.jalvibex.design.engine.impl.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;

import org.apache.commons.lang3.StringUtils;

public class PluginTaskModelExporter extends BaseWorkModelExporter {

    public PluginTaskModelExporter(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public byte[] getModelBytes(ModelContext modelContext, Context context) {
        JsonNode node = modelContext.getModelJsonNode();
        BaseModel model = modelContext.getModel();

        // The deep copy keeps these edits off the model's own JSON node; the cast requires the
        // stored JSON to be an object.
        ObjectNode taskNode = node != null
                ? (ObjectNode) node.deepCopy() : configuration.getObjectMapper().createObjectNode();
        taskNode.put("name", model.getName());
        taskNode.put("key", model.getKey());
        // When the model's description is empty, any description already in the stored JSON is
        // kept.
        if (StringUtils.isNotEmpty(model.getDescription())) {
            taskNode.put("description", model.getDescription());
        }
        
        addModelTemplateAsExtension(taskNode, modelContext);
        addWorkspaceInfoAsExtension(taskNode, modelContext, context);
        addTagsAsExtension(taskNode, modelContext.getTags());
        
        if (configuration.getModelExportInterceptor() != null) {
            // A null result from the interceptor keeps the node built above.
            ObjectNode interceptedPluginTaskModel = configuration.getModelExportInterceptor().interceptPluginTaskModelExport(taskNode, modelContext, context);
            if (interceptedPluginTaskModel != null) {
                taskNode = interceptedPluginTaskModel;
            }
        }
        
        return jsonAsBytes(taskNode);
    }
    
    @Override
    public void exportModelAssets(ModelContext modelContext, Context context) {
        byte[] modelBytes = getModelBytes(modelContext, context);
        // No asset is added if serialization yields null.
        if (modelBytes != null) {
            BaseModel model = modelContext.getModel();
            context.addAsset(model.getKey() + ".pluginTask", modelBytes);
        }
    }

}
