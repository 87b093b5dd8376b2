/*
 * Converts the "fieldMappings" array of a data object model into variables, each with a
 * "dataObjectProperty" element. Each entry's type is mapped to "number", "date", "boolean" or
 * "string"; alternatively the entry is marked as a nested data object scoped by another model key.
 * If the model names both a referenced data dictionary key and a type name, a reference variable
 * to that dictionary type is also added. A model without JSON yields only key, type and name.
 */
package com.jalvibex.design.engine.impl.data.dataobject;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.data.ScopedVariableExtractor;

import org.apache.commons.lang3.StringUtils;

public class DataObjectModelVariableExtractor implements ScopedVariableExtractor{

    @Override
    public boolean canExtractVariables(Model model) {
        return ModelType.dataObject.matches(model);
    }

    @Override
    public ModelVariableInfo extractVariables(Model model) {
        ModelVariableInfo variableInfo = new ModelVariableInfo(model.getKey(), model.getModelType(), model.getName());

        JsonNode modelNode = model.getModelJsonNode();
        if (modelNode == null) {
            return variableInfo;
        }

        JsonNode fieldMappingArrayNode = modelNode.path("fieldMappings");
        // A missing "fieldMappings" node iterates as empty, so the loop is simply skipped.
        for (JsonNode fieldMappingNode : fieldMappingArrayNode) {
            ModelVariableInfo.Variable variable = fieldMappingAsVariable(fieldMappingNode);
            // Entries without a name produce null and are skipped.
            if (variable != null) {
                variable.setElement(createDataObjectElement(variable.getName(), fieldMappingNode.path("label").asText(null)));
                variableInfo.addVariable(variable);
            }
        }
        
        String referencedDataDictionaryModelKey = modelNode.path("referencedDataDictionaryModelKey").asText(null);

        String dataDictionaryTypeName = modelNode.path("dataDictionaryTypeName").asText(null);
        // Both the dictionary key and the type name must be non-empty; one alone adds no
        // reference.
        if (StringUtils.isNotEmpty(referencedDataDictionaryModelKey) && StringUtils.isNotEmpty(dataDictionaryTypeName)) {
            variableInfo.addReferenceVariable(new ModelVariableInfo.ReferenceVariable(referencedDataDictionaryModelKey, ModelType.dataDictionary, dataDictionaryTypeName));
        }

        return variableInfo;
    }

    protected ModelVariableInfo.Variable fieldMappingAsVariable(JsonNode fieldMappingNode) {

        String variableName = fieldMappingNode.path("name").asText(null);
        ModelVariableInfo.Variable variable = null;
        if (StringUtils.isNotEmpty(variableName)) {
            variable = new ModelVariableInfo.Variable(variableName);

            String variableType = fieldMappingNode.path("type").asText(null);
            String finalVariableType = null;
            // Matching ignores case, so "int", "Long" and "DOUBLE" all become "number"; a missing
            // or unrecognised type becomes "string".
            if ("INT".equalsIgnoreCase(variableType) || "LONG".equalsIgnoreCase(variableType) || "DOUBLE".equalsIgnoreCase(variableType)) {
                finalVariableType = "number";

            } else if ("DATE".equalsIgnoreCase(variableType)) {
                finalVariableType = "date";

            } else if ("BOOLEAN".equalsIgnoreCase(variableType)) {
                finalVariableType = "boolean";

            } else if ("DATA-OBJECT".equalsIgnoreCase(variableType)) {
                // A nested data object leaves the type null; the variable is described by the
                // other model's key and the "dataObject" scope type instead.
                variable.setScopeKey(fieldMappingNode.path("dataObjectModelKey").asText(null));
                variable.setScopeType("dataObject");

            } else {
                finalVariableType = "string";
            }

            variable.setType(finalVariableType);
        }

        return variable;
    }
    
    /**
     * The id is the variable name and the name is the mapping's label, which may be null.
     */
    protected ModelVariableInfo.Element createDataObjectElement(String id, String name) {
        return new ModelVariableInfo.Element(id, name, "dataObjectProperty");
    }
}
