/*
 * Records the variable named by the current property's value. When the value parses as a backend
 * expression, its property segments go to the shared helper and the variable it returns is typed.
 * Otherwise the value itself becomes a variable on the current shape. In both cases the type is
 * the extractor's configuration string.
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.palette.model.property.Property;

import org.apache.commons.lang3.StringUtils;

public class SimpleOrBackendExpressionPaletteVariableExtractor implements PaletteVariableExtractor {

    @Override
    public String getType() {
        return "simpleOrBackendExpression";
    }
    
    @Override
    public void extractVariables(PaletteVariableExtractorContext context) {
        Property property = context.getCurrentProperty();
        String propertyValue = ExtractorUtils.getPropertyNode(property.getId(), context.getCurrentProperties()).asText(null);
        // An empty or missing value adds nothing.
        if (StringUtils.isNotEmpty(propertyValue)) {
            String[] properties = ExtractorUtils.extractPropertiesFromBackendExpression(propertyValue);
            
            ModelVariableInfo.Variable variable;
            if (properties != null) {
                variable = ExtractorUtils.processPropertiesAndReturnLastVariable(properties, context);
            } else {
                variable = new ModelVariableInfo.Variable(propertyValue, ExtractorUtils.asElementInfo(context.getCurrentShape()));
                context.addVariable(variable);
            }
            variable.setType(property.getVariableExtractor().getConfigurationAsString());
        }
    }

}
