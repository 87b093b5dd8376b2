/*
 * Maps a RangeRule to and from a Jackson object node; min and max go through the same helpers as
 * string fields, and the rule may hold a nested range. Both directions recurse through "subRange",
 * so a chain of nested ranges is read or written to any depth.
 */
package com.jalvibex.palette.converter.json.property;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.palette.converter.json.JsonConverter;
import com.jalvibex.palette.converter.json.PaletteJsonUtil;
import com.jalvibex.palette.model.property.RangeRule;

public class RangePropertyRuleJsonConverter implements JsonConverter<RangeRule> {

    @Override
    public RangeRule convertToModel(JsonNode jsonNode) {
        RangeRule rule = new RangeRule();
        PaletteJsonUtil.applyIfNotEmpty(jsonNode, "min", rule::setMin);
        PaletteJsonUtil.applyIfNotEmpty(jsonNode, "max", rule::setMax);
        JsonNode subRangeNode = jsonNode.path("subRange");
        // Only an object value starts the recursion; a missing, null, scalar or array "subRange"
        // leaves the sub-range unset.
        if (subRangeNode.isObject()) {
            rule.setSubRange(convertToModel(subRangeNode));
        }
        return rule;
    }

    @Override
    public void convertToJson(ObjectNode node, RangeRule model) {
        PaletteJsonUtil.setIfNotEmpty(node, "id", model.getId());
        PaletteJsonUtil.setIfNotEmpty(node, "min", model.getMin());
        PaletteJsonUtil.setIfNotEmpty(node, "max", model.getMax());

        RangeRule subRange = model.getSubRange();
        if (subRange != null) {
            // putObject attaches a fresh child node, and the recursive call writes the nested
            // rule's own id and any deeper sub-range into it.
            ObjectNode subRangeNode = node.putObject("subRange");
            convertToJson(subRangeNode, subRange);
        }
    }
}
