/*
 * Maps a LengthRule to and from a Jackson object node, with numeric min and max bounds and, on
 * output, the rule id.
 */
package com.jalvibex.palette.converter.json.property;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.palette.converter.json.JsonConverter;
import com.jalvibex.palette.converter.json.PaletteJsonUtil;
import com.jalvibex.palette.model.property.LengthRule;

public class LengthPropertyRuleJsonConverter implements JsonConverter<LengthRule> {

    @Override
    public LengthRule convertToModel(JsonNode jsonNode) {
        LengthRule rule = new LengthRule();
        // Unlike the string fields in the other rule converters, the bounds are read through
        // applyIfNumber and written through setIfNotNull rather than setIfNotEmpty; the id is
        // written but never read back.
        PaletteJsonUtil.applyIfNumber(jsonNode, "min", rule::setMin);
        PaletteJsonUtil.applyIfNumber(jsonNode, "max", rule::setMax);
        return rule;
    }

    @Override
    public void convertToJson(ObjectNode node, LengthRule model) {
        PaletteJsonUtil.setIfNotEmpty(node, "id", model.getId());
        PaletteJsonUtil.setIfNotNull(node, "min", model.getMin());
        PaletteJsonUtil.setIfNotNull(node, "max", model.getMax());
    }
}
