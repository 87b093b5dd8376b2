/*
 * Records the current property's value as one variable name on the current shape, typed with the
 * extractor's configuration string; the value is used as it stands, and no path segments are
 * parsed.
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.palette.model.property.Property;

import org.apache.commons.lang3.StringUtils;

public class SimplePaletteVariableExtractor implements PaletteVariableExtractor {

    @Override
    public String getType() {
        return "simple";
    }
    
    @Override
    public void extractVariables(PaletteVariableExtractorContext context) {
        Property property = context.getCurrentProperty();
        String propertyValue = ExtractorUtils.getPropertyNode(property.getId(), context.getCurrentProperties()).asText(null);
        // An empty or missing value adds nothing.
        if (StringUtils.isNotEmpty(propertyValue)) {
            ModelVariableInfo.Variable variable = new ModelVariableInfo.Variable(propertyValue, ExtractorUtils.asElementInfo(context.getCurrentShape()));
            variable.setType(property.getVariableExtractor().getConfigurationAsString());
            context.addVariable(variable);
        }
    }

}
