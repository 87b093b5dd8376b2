/*
 * Records a form's outcome as one variable of type "outcome" and lists the outcome values the form
 * allows. The variable name comes from the current property and falls back to a name built from
 * the model key. The variable is linked to the current shape as its element. Each entry of
 * properties.outcomes.items with a non-empty value becomes an allowed value with its label.
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class OutcomePaletteVariableExtractor implements PaletteVariableExtractor {
    
    @Override
    public String getType() {
        return "outcomeVariableName";
    }
    
    @Override
    public void extractVariables(PaletteVariableExtractorContext context) {
        JsonNode propertyNode = ExtractorUtils.getCurrentPropertyNode(context);
        String outcomeVariableName = propertyNode.asText(null);
        // With no configured name and model key "leave", the name becomes "form_leave_outcome".
        if (StringUtils.isEmpty(outcomeVariableName)) {
            outcomeVariableName = "form_" + context.getCurrentModelKey() + "_outcome";
        }
        
        JsonNode properties = context.getCurrentProperties();
        ModelVariableInfo.Variable variable = new ModelVariableInfo.Variable(outcomeVariableName);
        variable.setType("outcome");
        context.addVariable(variable);
        variable.setElement(ExtractorUtils.asElementInfo(context.getCurrentShape(), "outcome"));
        
        JsonNode outcomesNode = properties.path("outcomes").path("items");
        if (outcomesNode.isArray()) {
            Iterator<JsonNode> outcomesItr = outcomesNode.iterator();
            while (outcomesItr.hasNext()) {
                JsonNode outcomeNode = outcomesItr.next();
                String outcomeValue = outcomeNode.path("value").asText(null);
                // Items without a value are skipped; a missing label is passed on as null.
                if (StringUtils.isNotEmpty(outcomeValue)) {
                    variable.addAllowedValue(new ModelVariableInfo.AllowedValue(outcomeValue, outcomeNode.path("label").asText(null)));
                }
            }
        }
    }
    
}
