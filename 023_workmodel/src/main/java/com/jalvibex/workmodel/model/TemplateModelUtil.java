/*
 * Builds the wrapper JSON that the converter's convertToTemplateModel expects, with name, key and
 * the design data under editorJson.
 */
package com.jalvibex.workmodel.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class TemplateModelUtil {
    
    public static ObjectNode createModelObjectNode(ObjectMapper objectMapper, String name, String key, JsonNode modelEditorJson) {
        ObjectNode templateModelJson = objectMapper.createObjectNode();
        templateModelJson.put("name", name);
        templateModelJson.put("key", key);
        // The editor node is attached as given, so later changes to either node show in the other.
        templateModelJson.set("editorJson", modelEditorJson);
        return templateModelJson;
    }
}
