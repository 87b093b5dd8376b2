/*
 * Imports ".palette" files as palette models. The key is read from "Palette-Id" and the name from
 * "title", not from the "key" and "name" fields other importers use. After shared data is read,
 * the whole JSON is stored as content.
 */
package com.jalvibex.design.engine.impl._import;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;

public class PaletteModelImporter extends BaseWorkModelImporter {

    @Override
    public boolean canImportModel(String filename) {
        return filename.endsWith(".palette");
    }

    @Override
    public boolean canImportModel(String filename, ModelType modelType) {
        return modelType == ModelType.palette && filename.endsWith(".palette");
    }

    @Override
    public void importModel(String filename, Context context) {
        JsonNode content = context.getContent().asJson();
        String key = content.path("Palette-Id").asText(null);
        ImportModel model = context.getOrCreateImportModel(key, ModelType.palette);
        model.setName(content.path("title").asText(null));
        model.setDescription(content.path("description").asText(null));

        importSharedDataForContent(model, content);

        model.setContent(content);
    }
}
