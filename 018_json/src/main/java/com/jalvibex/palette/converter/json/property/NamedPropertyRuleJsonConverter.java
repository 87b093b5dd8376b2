/*
 * Maps a NamedRule to and from a Jackson object node; the rule holds a name, a URL and an ordered
 * list of name/value parameters. The JSON key "ruleName" carries the model's name, and the
 * parameters sit under "params" as an array of objects with "name" and "value" keys. Reading
 * passes each array element to asParameter, while writing builds the elements inline.
 */
package com.jalvibex.palette.converter.json.property;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.palette.converter.json.JsonConverter;
import com.jalvibex.palette.converter.json.PaletteJsonUtil;
import com.jalvibex.palette.model.property.NamedRule;

import java.util.List;

public class NamedPropertyRuleJsonConverter implements JsonConverter<NamedRule> {

    @Override
    public NamedRule convertToModel(JsonNode jsonNode) {
        NamedRule rule = new NamedRule();
        PaletteJsonUtil.applyIfNotEmpty(jsonNode, "ruleName", rule::setName);
        PaletteJsonUtil.applyIfNotEmpty(jsonNode, "url", rule::setUrl);
        // path() returns a missing node rather than null when "params" is absent, so asList always
        // gets a node, and its result replaces the parameters unconditionally.
        rule.setParameters(PaletteJsonUtil.asList(jsonNode.path("params"), this::asParameter));
        return rule;
    }

    /**
     * This method is protected, so a subclass can change how a single parameter element is read;
     * it looks only at the element's "name" and "value" keys.
     */
    protected NamedRule.Parameter asParameter(JsonNode jsonNode) {
        NamedRule.Parameter parameter = new NamedRule.Parameter();
        PaletteJsonUtil.applyIfNotEmpty(jsonNode, "name", parameter::setName);
        PaletteJsonUtil.applyIfNotEmpty(jsonNode, "value", parameter::setValue);
        return parameter;
    }

    @Override
    public void convertToJson(ObjectNode node, NamedRule model) {
        PaletteJsonUtil.setIfNotEmpty(node, "id", model.getId());
        PaletteJsonUtil.setIfNotEmpty(node, "ruleName", model.getName());
        PaletteJsonUtil.setIfNotEmpty(node, "url", model.getUrl());

        List<NamedRule.Parameter> parameters = model.getParameters();
        // A null list and an empty list both leave out the "params" key, so reading this output
        // back gives whatever asList returns for a missing node.
        if (parameters != null && !parameters.isEmpty()) {
            ArrayNode parametersArrayNode = node.putArray("params");
            for (NamedRule.Parameter parameter : parameters) {
                // The object is added before its fields are checked, so every parameter yields one
                // array element, in list order.
                ObjectNode parameterNode = parametersArrayNode.addObject();
                PaletteJsonUtil.setIfNotEmpty(parameterNode, "name", parameter.getName());
                PaletteJsonUtil.setIfNotEmpty(parameterNode, "value", parameter.getValue());
            }
        }
    }
}
