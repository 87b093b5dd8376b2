/*
 * Adds one allowed value to an outcome variable already held in the context. The value comes from
 * the current property, and the label from a sibling property whose id is the extractor's
 * configuration string.
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;

import org.apache.commons.lang3.StringUtils;

public class OutcomeValuePaletteVariableExtractor implements PaletteVariableExtractor {
    
    @Override
    public String getType() {
        return "outcomeValue";
    }
    
    @Override
    public void extractVariables(PaletteVariableExtractorContext context) {
        JsonNode propertyNode = ExtractorUtils.getCurrentPropertyNode(context);
        String outcomeValue = propertyNode.asText(null);

        if (StringUtils.isNotEmpty(outcomeValue)) {
            ModelVariableInfo.Variable outcomeVariable = context.getVariables().stream()
                .filter(variable -> "outcome".equals(variable.getType()))
                .findAny().orElse(null);  
            
            // When no variable of type "outcome" has been recorded yet, the value is dropped
            // without error.
            if (outcomeVariable != null) {
                String labelProperty = context.getCurrentProperty().getVariableExtractor().getConfigurationAsString();
                // A missing label property gives a null label.
                String label = context.getCurrentProperties().path(labelProperty).asText(null);
                outcomeVariable.addAllowedValue(new ModelVariableInfo.AllowedValue(outcomeValue, label));
            }
        }
    }

}
