/*
 * Turns the "variables" object of an app model's JSON into one variable per field name. Each
 * variable gets a simplified type, a label, a combined description and an element tagged
 * "appVariable". determineVariableType folds numeric and date subtypes into "number" and "date".
 * getVariableValueDescription, using getVariableTypeLabel, renders the stored value as text that
 * is appended to the description. A model without JSON yields only key, type and name.
 */
package com.jalvibex.design.engine.impl.data.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.data.ScopedVariableExtractor;

import java.util.Iterator;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

public class AppModelVariableExtractor implements ScopedVariableExtractor {

    @Override
    public boolean canExtractVariables(Model model) {
        return ModelType.app.matches(model);
    }
    
    @Override
    public ModelVariableInfo extractVariables(Model model) {
        ModelVariableInfo variableInfo = new ModelVariableInfo(model.getKey(), model.getModelType(), model.getName());

        JsonNode modelNode = model.getModelJsonNode();
        if (modelNode == null) {
            return variableInfo;
        }

        JsonNode variablesNode = modelNode.path("variables");
        // fields() on a missing or non-object node gives an empty iterator, so a model without
        // "variables" produces no entries.
        Iterator<Entry<String, JsonNode>> variableFieldsIterator = variablesNode.fields();
        while (variableFieldsIterator.hasNext()) {
            Entry<String, JsonNode> variableField = variableFieldsIterator.next();

            String name = variableField.getKey();
            ModelVariableInfo.Variable variable = new ModelVariableInfo.Variable(name);

            JsonNode variableNode = variableField.getValue();

            // A missing type defaults to "string" before mapping; for example "long" becomes
            // "number" and "localdate" becomes "date".
            variable.setType(determineVariableType(variableNode.path("type").asText("string")));
            variable.setLabel(variableNode.path("label").asText(null));

            String description = variableNode.path("description").asText(null);

            // The description joins the stated text and the value text with a blank line, and only
            // when both are non-empty. For example, "Max retries" with integer value 3 gives "Max
            // retries\n\nInteger value: 3". When both parts are empty, no description is set.
            StringBuilder descriptionBuilder = new StringBuilder();
            if (StringUtils.isNotEmpty(description)) {
                descriptionBuilder.append(description);
            }

            String variableValueDescription = getVariableValueDescription(variableNode);
            if (StringUtils.isNotEmpty(variableValueDescription)) {

                if (descriptionBuilder.length() > 0) {
                    descriptionBuilder.append("\n\n");
                }

                descriptionBuilder.append(variableValueDescription);
            }

            if (descriptionBuilder.length() > 0) {
                variable.setDescription(descriptionBuilder.toString());
            }

            // The element uses the variable name as its id and reads the label again as its
            // display name.
            variable.setElement(new ModelVariableInfo.Element(variable.getName(), variableNode.path("label").asText(null), "appVariable"));

            variableInfo.addVariable(variable);
        }

        return variableInfo;
    }

    /**
     * An explicitly empty type maps to "string"; types not listed, such as "boolean", pass through
     * unchanged.
     */
    protected String determineVariableType(String variableType) {
        if (StringUtils.isEmpty(variableType)) {
            return "string";
        }
        switch (variableType) {
            case "integer":
            case "double":
            case "long":
                return "number";
            case "localdatetime":
            case "localdate":
                return "date";
            default:
                return variableType;
        }
    }

    /**
     * Uses the raw type, not the mapped one, so "localdate" is labelled "Local Date" rather than
     * "Date". A missing "value" node is neither a value, an object nor an array, so null is
     * returned and nothing is appended.
     */
    protected String getVariableValueDescription(JsonNode variableNode) {
        String type = variableNode.path("type").asText("string");
        JsonNode valueNode = variableNode.path("value");

        if (valueNode.isValueNode()) {
            return getVariableTypeLabel(type) + " value: " + valueNode.asText();
        }

        if (valueNode.isObject()) {
            return "JSON object value:\n" + valueNode.toPrettyString();
        }

        if (valueNode.isArray()) {
            return "JSON array value:\n" + valueNode.toPrettyString();
        }

        return null;
    }

    /**
     * The default only uppercases the first letter, so "integer" becomes "Integer" and a missing
     * type, already defaulted to "string", becomes "String".
     */
    protected String getVariableTypeLabel(String type) {
        switch (type) {
            case "localdate":
                return "Local Date";
            case "localdatetime":
                return "Local Date Time";
            case "json":
                return "JSON";
            default:
                return StringUtils.capitalize(type);
        }
    }
}
