/*
 * Records a data object model's references: the service and data dictionary keys held on its root,
 * and the data object key of each field mapping. Each is remapped in place when the context maps
 * it.
 */
package com.jalvibex.design.engine.impl.reference;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;

public class DataObjectModelReferenceExtractor extends BaseModelReferenceExtractor implements ModelReferenceExtractor {

    @Override
    public void extractReferences(Model model, Context context) {
        extractAndAddModelReference(model.getModelJsonNode(), ModelType.service, "referencedServiceDefinitionModelKey", context);
        extractAndAddModelReference(model.getModelJsonNode(), ModelType.dataDictionary, "referencedDataDictionaryModelKey", context);
        for (JsonNode fieldMapping : model.getModelJsonNode().path("fieldMappings")) {
            extractAndAddModelReference(fieldMapping, ModelType.dataObject, "dataObjectModelKey", context);
        }
    }
}
