package com.jalvibex.design.engine.impl.data.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * A value binding of a component offering fixed options: the options ("items" with value and
 * text or label) become the allowed values of the bound variable.
 */
public class FrontendExpressionWithDataSourcePaletteVariableExtractor extends FrontendExpressionPaletteVariableExtractor {

    @Override
    public String getType() {
        return "frontendExpressionWithDataSource";
    }

    @Override
    protected void addAllowedValues(ModelVariableInfo.Variable variable, PaletteVariableExtractorContext context) {
        for (JsonNode item : ExtractorUtils.getPropertyNode("items", context.getCurrentProperties())) {
            String value = item.path("value").asText(null);
            if (StringUtils.isNotEmpty(value)) {
                variable.addAllowedValue(new ModelVariableInfo.AllowedValue(value, item.path("text").asText(item.path("label").asText(null))));
            }
        }
    }
}
