/*
 * Extracts variables from a service model value. Each output parameter names a variable the
 * service writes, and each input parameter value is parsed as an expression whose variables are
 * read. Outputs are handled before inputs. A missing outputParameters or inputParameters node
 * iterates as empty and adds nothing.
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;

import org.apache.commons.lang3.StringUtils;

public class ServiceRegistryPaletteVariableExtractor implements PaletteVariableExtractor {
    
    @Override
    public String getType() {
        return "serviceRegistry";
    }
    
    @Override
    public void extractVariables(PaletteVariableExtractorContext context) {
        JsonNode serviceModel = ExtractorUtils.getCurrentPropertyNode(context);
        
        JsonNode outputParameters = serviceModel.path("outputParameters");
        for (JsonNode outputParameter : outputParameters) {
            extractVariablesFromOutputParameter(outputParameter, context);
        }
        
        JsonNode inputParameters = serviceModel.path("inputParameters");
        for (JsonNode inputParameter : inputParameters) {
            extractVariablesFromInputParameter(inputParameter, context);
        }
    }
    
    protected void extractVariablesFromOutputParameter(JsonNode outputParameter, PaletteVariableExtractorContext context) {
        String variableName = outputParameter.path("value").asText(null);
        if (StringUtils.isNotEmpty(variableName)) {
            // A value that parses as a backend expression is split into property segments for the
            // shared helper, and the variable it returns gets the type; any other value becomes
            // one variable on the current shape.
            String[] properties = ExtractorUtils.extractPropertiesFromBackendExpression(variableName);

            ModelVariableInfo.Variable variable;
            if (properties != null) {
                variable = ExtractorUtils.processPropertiesAndReturnLastVariable(properties, context);
            } else {
                variable = new ModelVariableInfo.Variable(variableName, ExtractorUtils.asElementInfo(context.getCurrentShape()));
                context.addVariable(variable);
            }
            // The parameter type is mapped to a variable type, so an unknown or missing type sets
            // null.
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
     * Maps service types to variable types: "string", "date" and "boolean" pass through,
     * "integer", "long" and "double" become "number", and any other value, such as "json", or an
     * empty one gives null.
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
