/*
 * Reads the inbound event configuration stored in the current property. It first records the
 * variables read by correlation parameter expressions. It then registers the target of each
 * out-parameter as a written variable, typed by that parameter's "type".
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.json.common.CommonJsonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * An inbound event configuration: the event fields mapped to variables ("outParameters" values)
 * are written, and the correlation parameter expressions are read.
 */
public class InboundEventPaletteVariableExtractor implements PaletteVariableExtractor {

    @Override
    public String getType() {
        return "inboundEvent";
    }

    @Override
    public void extractVariables(PaletteVariableExtractorContext context) {
        JsonNode configuration = CommonJsonUtil.validateIfNodeIsTextual(ExtractorUtils.getCurrentPropertyNode(context));
        for (JsonNode parameter : configuration.path("correlationParameters")) {
            String value = parameter.path("value").asText(null);
            // Only expression values are scanned; a literal correlation value reads no variable.
            if (ExtractorUtils.isExpression(value)) {
                ExtractorUtils.processReadVariablesFromExpression(value, context);
            }
        }

        for (JsonNode parameter : configuration.path("outParameters")) {
            String variableName = parameter.path("value").asText(null);
            if (StringUtils.isNotEmpty(variableName)) {
                // A path-only expression such as "${order.id}" becomes ["order", "id"] and is
                // nested. Any other non-empty value, such as "orderId", is registered as one
                // top-level variable under that exact text.
                String[] properties = ExtractorUtils.extractPropertiesFromBackendExpression(variableName);
                ModelVariableInfo.Variable variable;
                if (properties != null) {
                    variable = ExtractorUtils.processPropertiesAndReturnLastVariable(properties, context);
                } else {
                    variable = new ModelVariableInfo.Variable(variableName, ExtractorUtils.asElementInfo(context.getCurrentShape()));
                    context.addVariable(variable);
                }
                // The type goes on the innermost variable only; a missing "type" leaves it null.
                variable.setType(parameter.path("type").asText(null));
            }
        }
    }
}
