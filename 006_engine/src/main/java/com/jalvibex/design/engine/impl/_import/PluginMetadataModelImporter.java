/*
 * Reads a ".plugin-metadata" file that lists, per plugin, the models it uses. Each listed model is
 * flagged as a plugin model through getOrCreateImportModel. No content is stored; the file only
 * marks models.
 */
package com.jalvibex.design.engine.impl._import;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;

import org.apache.commons.lang3.StringUtils;

public class PluginMetadataModelImporter implements ScopedModelImporter {

    @Override
    public boolean canImportModel(String filename) {
        return filename.endsWith(".plugin-metadata");
    }

    @Override
    public boolean canImportModel(String filename, ModelType modelType) {
        // Never selected by model type, only by filename.
        return false;
    }

    @Override
    public void importModel(String filename, Context context) {
        JsonNode contentNode = context.getContent().asJson();

        // path on an absent field gives a missing node, so a missing usedPlugins or usedModels
        // simply iterates over nothing.
        for (JsonNode usedPlugin : contentNode.path("usedPlugins")) {
            for (JsonNode usedModel : usedPlugin.path("usedModels")) {
                String modelKey = usedModel.path("key").asText(null);
                // Entries with an empty or missing key or type are skipped instead of failing.
                if (StringUtils.isEmpty(modelKey)) {
                    continue;
                }

                String modelTypeString = usedModel.path("type").asText(null);
                if (StringUtils.isEmpty(modelTypeString)) {
                    continue;
                }

                // The type must name a ModelType constant exactly, or valueOf throws.
                ModelType modelType = ModelType.valueOf(modelTypeString);
                context.getOrCreateImportModel(modelKey, modelType)
                       .markAsPluginModel();
            }
        }
    }
}
