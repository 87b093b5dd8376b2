/*
 * Records each page an app model lists, reading the key of every entry under pages and remapping
 * it in place; a missing pages field records nothing.
 */
package com.jalvibex.design.engine.impl.reference;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;

public class AppModelReferenceExtractor extends BaseModelReferenceExtractor implements ModelReferenceExtractor {

    @Override
    public void extractReferences(Model model, Context context) {
        for (JsonNode pageNode : model.getModelJsonNode().path("pages")) {
            extractAndAddModelReference(pageNode, ModelType.page, "key", context);
        }
    }
}
