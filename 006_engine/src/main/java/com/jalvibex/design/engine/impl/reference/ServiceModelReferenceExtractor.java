/*
 * Gathers a service model's references: its liquibase model, a data object key handled by the
 * replace helper, the dictionary types of shared and per-operation parameters, and each
 * operation's body template model.
 */
package com.jalvibex.design.engine.impl.reference;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;

public class ServiceModelReferenceExtractor extends BaseModelReferenceExtractor implements ModelReferenceExtractor {

    @Override
    public void extractReferences(Model model, Context context) {
        JsonNode modelJsonNode = model.getModelJsonNode();

        extractAndAddModelReference(modelJsonNode, ModelType.liquibase, "referencedLiquibaseModelKey", context);
        extractAndReplaceModelReference(modelJsonNode, ModelType.dataObject, "referenceKey", context);

        JsonNode sharedOutputParameters = modelJsonNode.path("outputParameters");
        extractFromTypeReference(context, sharedOutputParameters);

        // extractFromTypeReference checks for an array, so an operation without parameter arrays
        // adds nothing here.
        for (JsonNode operationNode : modelJsonNode.path("operations")) {
            JsonNode inputParameters = operationNode.path("inputParameters");
            extractFromTypeReference(context, inputParameters);

            JsonNode outputParameters = operationNode.path("outputParameters");
            extractFromTypeReference(context, outputParameters);
        }

        for (JsonNode operationNode : modelJsonNode.path("operations")) {
            JsonNode bodyTemplateModelJsonNode = operationNode.path("config").path("bodyTemplateModel");
            // Operations whose config has no bodyTemplateModel are skipped. For the rest, the key
            // is read from that node's bodyTemplateTemplateModelKey field.
            if (!bodyTemplateModelJsonNode.isMissingNode()) {
                extractAndAddModelReference(bodyTemplateModelJsonNode, ModelType.template, "bodyTemplateTemplateModelKey", context);
            }
        }
    }

    /**
     * Input that is not an array, including a missing node, adds nothing. For an array, each
     * parameter's typeReference.modelKey is passed on as a data dictionary reference.
     */
    protected void extractFromTypeReference(Context context, JsonNode serviceParameters) {
        if (serviceParameters.isArray()) {
            for (JsonNode serviceParameter : serviceParameters) {
                JsonNode typeReference = serviceParameter.path("typeReference");
                extractAndAddModelReference(typeReference, ModelType.dataDictionary, "modelKey", context);
            }
        }
    }
}
