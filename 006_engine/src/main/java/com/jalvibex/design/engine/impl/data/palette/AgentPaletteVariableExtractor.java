/*
 * Collects variables for palette properties of type "agent" from the current property node.
 * Written variables come from each non-empty outputParameters value and from the "output" field,
 * tied to the current shape's element. Read variables come from each non-empty inputParameters
 * value and from "input" when that is a backend expression. The fields are handled in this order:
 * output parameters, output, input parameters, input.
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.json.common.converter.expression.ExpressionUtil;

import org.apache.commons.lang3.StringUtils;

public class AgentPaletteVariableExtractor implements PaletteVariableExtractor {

    @Override
    public String getType() {
        return "agent";
    }

    @Override
    public void extractVariables(PaletteVariableExtractorContext context) {
        JsonNode agentModel = ExtractorUtils.getCurrentPropertyNode(context);

        JsonNode outputParameters = agentModel.path("outputParameters");
        for (JsonNode outputParameter : outputParameters) {
            extractVariablesFromOutputParameter(outputParameter, context);
        }

        String outputVariable = agentModel.path("output").asText(null);
        if (StringUtils.isNotEmpty(outputVariable)) {
            context.addVariable(new ModelVariableInfo.Variable(outputVariable, ExtractorUtils.asElementInfo(context.getCurrentShape())));
        }

        JsonNode inputParameters = agentModel.path("inputParameters");
        for (JsonNode inputParameter : inputParameters) {
            extractVariablesFromInputParameter(inputParameter, context);
        }

        String inputValue = agentModel.path("input").asText(null);
        // Unlike input parameter values, which are scanned whenever they are non-empty, the input
        // field is only scanned when ExpressionUtil recognises it as a backend expression.
        if (ExpressionUtil.isBackendExpressionValue(inputValue)) {
            ExtractorUtils.processReadVariablesFromExpression(inputValue, context);
        }
    }

    protected void extractVariablesFromOutputParameter(JsonNode outputParameter, PaletteVariableExtractorContext context) {
        String variableName = outputParameter.path("value").asText(null);
        if (StringUtils.isNotEmpty(variableName)) {
            // If the value is a backend expression with property parts, ExtractorUtils registers
            // the chain and returns the last variable, which receives the type; otherwise the
            // plain value becomes a single variable on the current shape's element.
            String[] properties = ExtractorUtils.extractPropertiesFromBackendExpression(variableName);
            ModelVariableInfo.Variable variable;
            if (properties != null) {
                variable = ExtractorUtils.processPropertiesAndReturnLastVariable(properties, context);
            } else {
                variable = new ModelVariableInfo.Variable(variableName, ExtractorUtils.asElementInfo(context.getCurrentShape()));
                context.addVariable(variable);
            }

            // An unmapped or missing parameter type sets a null type on the variable.
            variable.setType(outputParameterTypeToVariableType(outputParameter.path("type").asText(null)));
        }
    }

    protected void extractVariablesFromInputParameter(JsonNode inputParameter, PaletteVariableExtractorContext context) {
        String value = inputParameter.path("value").asText(null);
        if (StringUtils.isNotEmpty(value)) {
            ExtractorUtils.processReadVariablesFromExpression(value, context);
        }
    }

    /**
     * Maps parameter types to variable types: "string", "date" and "boolean" pass through, while
     * "integer", "long" and "double" all become "number". For example "long" gives "number", and
     * "json", null or an empty string gives null.
     */
    protected String outputParameterTypeToVariableType(String outputParameterType) {
        if (StringUtils.isNotEmpty(outputParameterType)) {
            switch (outputParameterType) {
                case "string":
                case "date":
                case "boolean":
                    return outputParameterType;
                case "integer":
                case "long":
                case "double":
                    return "number";
                default:
                    return null;
            }
        }
        return null;
    }
}
