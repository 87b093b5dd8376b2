/*
 * Records the data dictionary models that each type of a data dictionary model refers to. These
 * come both from the type's own typeRef and from the typeRef of any property, at any depth.
 */
package com.jalvibex.design.engine.impl.reference;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;

import java.util.LinkedList;
import java.util.Queue;

public class DataDictionaryModelReferenceExtractor extends BaseModelReferenceExtractor implements ModelReferenceExtractor {

    @Override
    public void extractReferences(Model model, Context context) {
        JsonNode modelNode = model.getModelJsonNode();

        for (JsonNode typeNode : modelNode.path("types")) {
            typeNode.path("typeRef");
            extractAndAddModelReference(typeNode.path("typeRef"), ModelType.dataDictionary, "modelKey", context);

            // Walk nested properties breadth-first
            Queue<JsonNode> propertiesToProcess = new LinkedList<>();
            // Each visited properties node queues its children's properties, so nested levels are
            // reached without recursion. A missing properties node iterates as empty, which ends
            // the walk.
            propertiesToProcess.add(typeNode.path("properties"));
            while (!propertiesToProcess.isEmpty()) {

                JsonNode propertiesNode = propertiesToProcess.poll();

                for (JsonNode propertyNode : propertiesNode) {
                    extractAndAddModelReference(propertyNode.path("typeRef"), ModelType.dataDictionary, "modelKey", context);
                    propertiesToProcess.add(propertyNode.path("properties"));
                }

            }
        }

    }
}
