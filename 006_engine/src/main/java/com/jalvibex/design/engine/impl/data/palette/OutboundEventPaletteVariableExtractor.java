/*
 * Finds the variables an outbound event configuration reads. The current property node is
 * validated, each "inParameters" entry is looked at, and only values that are expressions are
 * passed on to be parsed for read variables.
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.json.common.CommonJsonUtil;

/**
 * An outbound event configuration: the expressions filling the event's fields ("inParameters"
 * values) are read.
 */
public class OutboundEventPaletteVariableExtractor implements PaletteVariableExtractor {

    @Override
    public String getType() {
        return "outboundEvent";
    }

    @Override
    public void extractVariables(PaletteVariableExtractorContext context) {
        JsonNode configuration = CommonJsonUtil.validateIfNodeIsTextual(ExtractorUtils.getCurrentPropertyNode(context));
        // When "inParameters" is missing, path gives a missing node with no elements, so the loop
        // runs zero times instead of failing.
        for (JsonNode parameter : configuration.path("inParameters")) {
            // A missing or JSON null "value" becomes null rather than the text "null".
            String value = parameter.path("value").asText(null);
            if (ExtractorUtils.isExpression(value)) {
                ExtractorUtils.processReadVariablesFromExpression(value, context);
            }
        }
    }
}
