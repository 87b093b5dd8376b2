/*
 * Imports each file whose name ends in ".pluginTask" as a pluginTask model, copying key, name,
 * description and shared data from its JSON into the model the context returns, then storing the
 * whole JSON unchanged as the model content.
 */
package com.jalvibex.design.engine.impl._import;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;

public class PluginTaskModelImporter extends BaseWorkModelImporter  {

    @Override
    public boolean canImportModel(String filename) {
        return filename.endsWith(".pluginTask");
    }

    @Override
    public boolean canImportModel(String filename, ModelType modelType) {
        return ModelType.pluginTask == modelType && filename.endsWith(".pluginTask");
    }

    @Override
    public void importModel(String filename, Context context) {
        JsonNode content = context.getContent().asJson();

        // A missing or JSON-null "key" yields null here, and that null is passed straight to
        // getOrCreateImportModel.
        String key = content.path("key").asText(null);
        ImportModel model = context.getOrCreateImportModel(key, ModelType.pluginTask);
        model.setName(content.path("name").asText(null));
        model.setDescription(content.path("description").asText(null));
        importSharedDataForContent(model, content);

        model.setContent(content);
    }
}
