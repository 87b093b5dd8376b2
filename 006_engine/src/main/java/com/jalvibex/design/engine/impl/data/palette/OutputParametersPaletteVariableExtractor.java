/*
 * Turns each entry of the current property's node into a written variable linked to the current
 * shape, named by the entry's "value" field; entries with an empty or missing value are skipped.
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;

import org.apache.commons.lang3.StringUtils;

public class OutputParametersPaletteVariableExtractor implements PaletteVariableExtractor {
    
    @Override
    public String getType() {
        return "outputParameters";
    }
    
    @Override
    public void extractVariables(PaletteVariableExtractorContext context) {
        JsonNode items = ExtractorUtils.getCurrentPropertyNode(context);
        // A missing or scalar property node has no elements, so the loop adds nothing.
        for (JsonNode item : items) {
            String variableName = item.path("value").asText(null);
            if (StringUtils.isNotEmpty(variableName)) {
                context.addVariable(new ModelVariableInfo.Variable(variableName, ExtractorUtils.asElementInfo(context.getCurrentShape())));
            }
        }
    }

}
