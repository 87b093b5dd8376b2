/*
 * Shared helper for the extractors: it reads one key field of a JSON node, maps it through the
 * context and records the result.
 */
package com.jalvibex.design.engine.impl.reference;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;

import java.util.Objects;

public class BaseModelReferenceExtractor {

    protected void extractAndAddModelReference(JsonNode node, ModelType modelType, String fieldName, ModelReferenceExtractor.Context context) {
        String mappedKey = extractAndReplaceModelReference(node, modelType, fieldName, context);
        context.addModelReference(modelType, mappedKey);
    }

    /**
     * Writes the mapped key back into the node only when it differs, so the JSON is changed in
     * place. For example, key "a" mapped to "b" sets the field to "b" and returns "b".
     */
    protected String extractAndReplaceModelReference(JsonNode node, ModelType modelType, String fieldName, ModelReferenceExtractor.Context context) {
        String key = node.path(fieldName).asText(null);
        String mappedKey = context.getMappedReference(modelType, key);
        if (!Objects.equals(mappedKey, key)) {
            ((ObjectNode) node).put(fieldName, mappedKey);
        }
        return mappedKey;
    }
}
