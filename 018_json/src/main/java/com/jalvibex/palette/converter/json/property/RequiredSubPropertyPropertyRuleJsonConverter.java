/*
 * Maps a RequiredSubPropertyRule, which names a sub-property and a message, to and from a Jackson
 * object node under the keys "property" and "message".
 */
package com.jalvibex.palette.converter.json.property;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.palette.converter.json.JsonConverter;
import com.jalvibex.palette.converter.json.PaletteJsonUtil;
import com.jalvibex.palette.model.property.RequiredSubPropertyRule;

public class RequiredSubPropertyPropertyRuleJsonConverter implements JsonConverter<RequiredSubPropertyRule> {

    @Override
    public RequiredSubPropertyRule convertToModel(JsonNode jsonNode) {
        RequiredSubPropertyRule rule = new RequiredSubPropertyRule();
        // Each setter is reached only through applyIfNotEmpty, so a key that the helper passes
        // over leaves that field of the new rule at its default.
        PaletteJsonUtil.applyIfNotEmpty(jsonNode, "property", rule::setProperty);
        PaletteJsonUtil.applyIfNotEmpty(jsonNode, "message", rule::setMessage);
        return rule;
    }

    @Override
    public void convertToJson(ObjectNode node, RequiredSubPropertyRule model) {
        // The id is written first, although convertToModel ignores the "id" key.
        PaletteJsonUtil.setIfNotEmpty(node, "id", model.getId());
        PaletteJsonUtil.setIfNotEmpty(node, "property", model.getProperty());
        PaletteJsonUtil.setIfNotEmpty(node, "message", model.getMessage());
    }
}
