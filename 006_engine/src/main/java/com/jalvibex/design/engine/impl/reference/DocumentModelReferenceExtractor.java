/*
 * Records the forms a document model lists, reading the key of every entry under forms and
 * remapping it in place; a missing forms field records nothing.
 */
package com.jalvibex.design.engine.impl.reference;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;

public class DocumentModelReferenceExtractor extends BaseModelReferenceExtractor implements ModelReferenceExtractor {

    @Override
    public void extractReferences(Model model, Context context) {
        for (JsonNode formNode : model.getModelJsonNode().path("forms")) {
            extractAndAddModelReference(formNode, ModelType.form, "key", context);
        }
    }
}
