/*
 * Maps an ExpressionRule to and from a Jackson object node, copying the pattern and modifiers
 * strings under keys of the same names.
 */
package com.jalvibex.palette.converter.json.property;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.palette.converter.json.JsonConverter;
import com.jalvibex.palette.converter.json.PaletteJsonUtil;
import com.jalvibex.palette.model.property.ExpressionRule;

public class ExpressionPropertyRuleJsonConverter implements JsonConverter<ExpressionRule> {

    @Override
    public ExpressionRule convertToModel(JsonNode jsonNode) {
        ExpressionRule rule = new ExpressionRule();
        PaletteJsonUtil.applyIfNotEmpty(jsonNode, "pattern", rule::setPattern);
        PaletteJsonUtil.applyIfNotEmpty(jsonNode, "modifiers", rule::setModifiers);
        return rule;
    }

    @Override
    public void convertToJson(ObjectNode node, ExpressionRule model) {
        // The output also carries the rule's id, but convertToModel never reads an "id" key, so
        // reading this output back does not restore the id.
        PaletteJsonUtil.setIfNotEmpty(node, "id", model.getId());
        PaletteJsonUtil.setIfNotEmpty(node, "pattern", model.getPattern());
        PaletteJsonUtil.setIfNotEmpty(node, "modifiers", model.getModifiers());
    }
}
