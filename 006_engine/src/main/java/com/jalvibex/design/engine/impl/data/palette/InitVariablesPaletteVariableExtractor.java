/*
 * Registers the variables an init variables task sets. For each mapping, it first records the
 * variables read by its expression values. It then writes the mapping's name as a variable, nested
 * for path expressions. The type comes from a data dictionary reference or from the value type.
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.json.common.CommonJsonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The variable mappings of an init variables task ("items" with name, valueType, value,
 * valueExpression and, for data dictionary values, a typeReference): each name is written, each
 * expression value is read.
 */
public class InitVariablesPaletteVariableExtractor implements PaletteVariableExtractor {

    @Override
    public String getType() {
        return "initVariables";
    }

    @Override
    public void extractVariables(PaletteVariableExtractorContext context) {
        JsonNode mappings = CommonJsonUtil.validateIfNodeIsTextual(ExtractorUtils.getCurrentPropertyNode(context));
        // Accepts both forms of the configuration: a bare array of mappings, or an object holding
        // them under "items".
        for (JsonNode item : mappings.isArray() ? mappings : mappings.path("items")) {
            // Reads are collected before the name is checked, so a mapping without a name still
            // contributes the variables its expressions read.
            for (String valueField : new String[] { "value", "valueExpression" }) {
                String value = item.path(valueField).asText(null);
                if (ExtractorUtils.isExpression(value)) {
                    ExtractorUtils.processReadVariablesFromExpression(value, context);
                }
            }

            String variableName = item.path("name").asText(null);
            if (StringUtils.isEmpty(variableName)) {
                continue;
            }
            // For "${customer.name}" this yields ["customer", "name"]. A plain "total" yields null
            // and is registered as a top-level variable with that exact name.
            String[] properties = ExtractorUtils.extractPropertiesFromBackendExpression(variableName);
            ModelVariableInfo.Variable variable;
            if (properties != null) {
                variable = ExtractorUtils.processPropertiesAndReturnLastVariable(properties, context);
            } else {
                variable = new ModelVariableInfo.Variable(variableName, ExtractorUtils.asElementInfo(context.getCurrentShape()));
                context.addVariable(variable);
            }

            String valueType = item.path("valueType").asText(null);
            JsonNode typeReference = item.path("typeReference");
            // The data dictionary scope applies only when the reference carries a "modelKey". A
            // data dictionary value without one falls through to asVariableType and keeps its
            // value type as given.
            if ("dataDictionary".equalsIgnoreCase(valueType) && typeReference.has("modelKey")) {
                variable.setScopeKey(typeReference.path("modelKey").asText());
                variable.setScopeType(ModelType.dataDictionary.name());
                variable.setType(typeReference.path("typeName").asText(null));
            } else {
                variable.setType(asVariableType(valueType));
            }
        }
    }

    /**
     * "integer", "long" and "double" become "number"; other value types are kept.
     */
    protected String asVariableType(String valueType) {
        // The comparisons are case-sensitive, so "Integer" is returned as is, and null is returned
        // as null.
        if ("integer".equals(valueType) || "long".equals(valueType) || "double".equals(valueType)) {
            return "number";
        }
        return valueType;
    }
}
