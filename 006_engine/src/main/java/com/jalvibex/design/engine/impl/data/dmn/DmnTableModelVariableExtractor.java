/*
 * Builds the variable information of a DMN decision-table model from its JSON. Each output
 * expression with a non-empty variableId becomes a written variable with its type, its allowed
 * values from the non-empty entries, and an element tagged "dmnTableOutput". Each input expression
 * with a non-empty variableId then becomes one or more read variables tagged "dmnTableInput".
 * Outputs are always collected before inputs. canExtractVariables limits this extractor to DMN
 * models.
 */
package com.jalvibex.design.engine.impl.data.dmn;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.data.ScopedVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.ExtractorUtils;

import org.apache.commons.lang3.StringUtils;

public class DmnTableModelVariableExtractor implements ScopedVariableExtractor {

    @Override
    public boolean canExtractVariables(Model model) {
        return ModelType.dmn.matches(model);
    }

    @Override
    public ModelVariableInfo extractVariables(Model model) {
        ModelVariableInfo variableInfo = new ModelVariableInfo(model.getKey(), model.getModelType(), model.getName());

        JsonNode modelNode = model.getModelJsonNode();
        // A model without JSON still gets an info object, carrying only its key, type and name.
        if (modelNode == null) {
            return variableInfo;
        }

        // path returns a missing node when the array is absent, and iterating a missing node
        // yields nothing, so absent outputExpressions or inputExpressions are skipped rather than
        // failing.
        JsonNode outputExpressions = modelNode.path("outputExpressions");
        for (JsonNode outputExpression : outputExpressions) {
            ModelVariableInfo.Variable variable = outputExpressionAsVariable(outputExpression);
            if (variable != null) {
                // A missing label gives a null element name, because asText(null) returns the
                // default for missing and null nodes.
                variable.setElement(createOutputElement(variable.getName(), outputExpression.path("label").asText(null)));
                variableInfo.addVariable(variable);
            }
        }

        JsonNode inputExpressions = modelNode.path("inputExpressions");
        for (JsonNode inputExpression : inputExpressions) {
            processAndAddReadVariableFromInputExpression(inputExpression, variableInfo);
        }

        return variableInfo;
    }

    protected ModelVariableInfo.Variable outputExpressionAsVariable(JsonNode outputExpression) {
        // A missing, null or empty variableId makes this return null, and the caller then skips
        // the expression.
        String variableName = outputExpression.path("variableId").asText(null);
        ModelVariableInfo.Variable variable;
        if (StringUtils.isNotEmpty(variableName)) {
            variable = new ModelVariableInfo.Variable(variableName);
            variable.setType(outputExpression.path("type").asText(null));

            JsonNode entries = outputExpression.path("entries");
            for (JsonNode entry : entries) {
                // Blank or non-text-convertible entries are skipped, so only non-empty entry
                // values become allowed values, each with a null second argument.
                String entryValue = entry.asText(null);
                if (StringUtils.isNotEmpty(entryValue)) {
                    variable.addAllowedValue(new ModelVariableInfo.AllowedValue(entryValue, null));
                }
            }
        } else {
            variable = null;
        }
        return variable;
    }

    protected void processAndAddReadVariableFromInputExpression(JsonNode inputExpression, ModelVariableInfo variableInfo) {
        String variableName = inputExpression.path("variableId").asText(null);
        if (StringUtils.isNotEmpty(variableName)) {

            // When the variableId is a backend expression with property parts, ExtractorUtils
            // registers the read variables through addReadVariable, given the already collected
            // read variables; otherwise the whole id becomes one read variable carrying this
            // single input element.
            String[] properties = ExtractorUtils.extractPropertiesFromBackendExpression(variableName);
            ModelVariableInfo.Element element = createInputElement(variableName, inputExpression.path("label").asText(null));

            if (properties != null) {
                ExtractorUtils.processPropertiesAsReadVariable(properties, variableInfo.getReadVariables(), element, variableInfo::addReadVariable);

            } else {
                ModelVariableInfo.ReadVariable readVariable = new ModelVariableInfo.ReadVariable(variableName);
                readVariable.addElement(element);
                variableInfo.addReadVariable(readVariable);
            }
        }
    }

    protected ModelVariableInfo.Element createOutputElement(String id, String name) {
        return new ModelVariableInfo.Element(id, name, "dmnTableOutput");
    }

    protected ModelVariableInfo.Element createInputElement(String id, String name) {
        return new ModelVariableInfo.Element(id, name, "dmnTableInput");
    }
}
