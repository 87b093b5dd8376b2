/*
 * Imports a knowledge base from a JSON file, storing the parsed document unchanged as the model
 * content under the key from its "key" field. Name and description come from top-level fields.
 * Shared settings are handed to importSharedDataForContent from the base class, and no palette is
 * involved.
 */
package com.jalvibex.design.engine.impl._import;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;

public class KnowledgeBaseModelImporter extends BaseWorkModelImporter {

    @Override
    public boolean canImportModel(String filename) {
        return filename.endsWith(".knowledgeBase");
    }

    @Override
    public boolean canImportModel(String filename, ModelType modelType) {
        return modelType == ModelType.knowledgeBase && filename.endsWith(".knowledgeBase");
    }

    @Override
    public void importModel(String filename, Context context) {
        JsonNode content = context.getContent().asJson();

        // A missing "key" field yields null here, and that null is passed on to the context
        // unchanged.
        String key = content.path("key").asText(null);

        ImportModel model = context.getOrCreateImportModel(key, ModelType.knowledgeBase);

        model.setName(content.path("name").asText(null));
        model.setDescription(content.path("description").asText(null));

        importSharedDataForContent(model, content);

        model.setContent(content);
    }
}
