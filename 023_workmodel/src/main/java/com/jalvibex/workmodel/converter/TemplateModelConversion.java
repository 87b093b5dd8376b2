/*
 * Holds the result of turning a template model into deployable JSON: one object node for the
 * template itself and one array node with one entry per variation, in the order the converter
 * produced them.
 */
package com.jalvibex.workmodel.converter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class TemplateModelConversion {

    protected ObjectNode templateModelJson;
    /**
     * Kept apart from the template JSON because TemplateModel does not serialize its variations
     * list.
     */
    protected ArrayNode templateVariationModelsJson;

    public TemplateModelConversion(ObjectNode templateModelJson, ArrayNode templateVariationModelsJson) {
        this.templateModelJson = templateModelJson;
        this.templateVariationModelsJson = templateVariationModelsJson;
    }

    public ObjectNode getTemplateModelJson() {
        return templateModelJson;
    }

    public void setTemplateModelJson(ObjectNode templateModelJson) {
        this.templateModelJson = templateModelJson;
    }

    public ArrayNode getTemplateVariationModelsJson() {
        return templateVariationModelsJson;
    }

    public void setTemplateVariationModelsJson(ArrayNode templateVariationModelsJson) {
        this.templateVariationModelsJson = templateVariationModelsJson;
    }
}
