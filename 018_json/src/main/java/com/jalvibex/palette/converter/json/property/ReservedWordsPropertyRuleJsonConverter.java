/*
 * Maps a ReservedWordsRule to and from a Jackson object node. The scopes set is stored as an array
 * under "scope" and the reserved words as an array under "value", next to an "evaluateScope"
 * string.
 */
package com.jalvibex.palette.converter.json.property;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.palette.converter.json.JsonConverter;
import com.jalvibex.palette.converter.json.PaletteJsonUtil;
import com.jalvibex.palette.model.property.ReservedWordsRule;

public class ReservedWordsPropertyRuleJsonConverter implements JsonConverter<ReservedWordsRule> {

    @Override
    public ReservedWordsRule convertToModel(JsonNode jsonNode) {
        ReservedWordsRule rule = new ReservedWordsRule();
        // Both sets are always assigned whatever asStringSet returns, even when the key is absent,
        // because path() passes a missing node instead of null.
        rule.setScopes(PaletteJsonUtil.asStringSet(jsonNode.path("scope")));
        rule.setWords(PaletteJsonUtil.asStringSet(jsonNode.path("value")));
        PaletteJsonUtil.applyIfNotEmpty(jsonNode, "evaluateScope", rule::setEvaluateScope);
        return rule;
    }

    @Override
    public void convertToJson(ObjectNode node, ReservedWordsRule model) {
        PaletteJsonUtil.setIfNotEmpty(node, "id", model.getId());
        // The getters are passed as method references, so the helper reads each set itself before
        // deciding whether to write an array.
        PaletteJsonUtil.setArrayNodeIfNotEmpty(node, "scope", model::getScopes);
        PaletteJsonUtil.setArrayNodeIfNotEmpty(node, "value", model::getWords);
        PaletteJsonUtil.setIfNotEmpty(node, "evaluateScope", model.getEvaluateScope());
    }
}
