/*
 * Records the form an action model points to and rewrites the key in place if the context maps it.
 * The key is read from the form object or, when that field is absent, from formKey.
 */
package com.jalvibex.design.engine.impl.reference;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;

public class ActionModelReferenceExtractor extends BaseModelReferenceExtractor implements ModelReferenceExtractor {

    @Override
    public void extractReferences(Model model, Context context) {
        JsonNode formNode = model.getModelJsonNode().path("form");
        if (formNode.isMissingNode()) {
            formNode = model.getModelJsonNode().path("formKey");
        }
        extractAndAddModelReference(formNode, ModelType.form, "key", context);
    }
}
