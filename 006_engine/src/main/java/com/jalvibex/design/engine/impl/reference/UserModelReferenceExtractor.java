/*
 * Records a form reference for the key field of each element in the user model's forms array; a
 * missing forms node yields no iterations.
 */
package com.jalvibex.design.engine.impl.reference;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;

public class UserModelReferenceExtractor extends BaseModelReferenceExtractor implements ModelReferenceExtractor {

    @Override
    public void extractReferences(Model model, Context context) {
        for (JsonNode formNode : model.getModelJsonNode().path("forms")) {
            extractAndAddModelReference(formNode, ModelType.form, "key", context);
        }
    }
}
