/*
 * Helpers for converters that build or read shape property JSON with Jackson. They copy non-empty
 * strings and booleans into a properties object, test boolean text, and flatten a list property
 * into comma-separated ids. Properties are looked up through CommonJsonUtil.getProperty, and text
 * that holds embedded JSON is parsed with the shared ObjectMapper.
 */
package com.jalvibex.json.common.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.converter.expression.ExpressionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BaseJsonConverter {

    protected ObjectMapper mapper = new ObjectMapper();


    protected void setPropertyValue(String name, String value, ObjectNode propertiesNode) {
        // A null or empty value leaves the key absent instead of writing an empty string.
        if (StringUtils.isNotEmpty(value)) {
            propertiesNode.put(name, value);
        }
    }

    protected void setBooleanPropertyValue(String name, String value, ObjectNode propertiesNode) {
        if (StringUtils.isNotEmpty(value)) {
            // Boolean.valueOf gives true only for "true" in any case, so a non-empty value such as
            // "yes" is written as false.
            propertiesNode.put(name, Boolean.valueOf(value));
        }
    }

    protected boolean isBooleanType(String value) {
        boolean isBoolean = false;
        // Case-insensitive. Null or any other text gives false.
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            isBoolean = true;
        }
        return isBoolean;
    }

    /**
     * The "-run" variant is preferred for the expression check, but the list is always parsed from
     * the plain property. Example: with valueName "items", complexItemId "code" and JSON
     * {"items":[{"code":"a"},{"code":""},{"code":"b"}]}, the result is "a,b". It is an empty
     * string when nothing is found.
     */
    protected String convertToCommaSeparatedValues(String propertyName, String valueName, JsonNode elementNode, String complexItemId) {
        List<String> values = new ArrayList<>();
        
        JsonNode textNode = CommonJsonUtil.getProperty(propertyName + "-run", elementNode);
        String text = null;
        if (textNode != null) {
            text = textNode.asText();
        }

        if (StringUtils.isEmpty(text)) {
            textNode = CommonJsonUtil.getProperty(propertyName, elementNode);
            if (textNode != null) {
                text = textNode.asText();
            }
        }
        
        // A backend expression is returned unchanged instead of being parsed as a list.
        if (StringUtils.isNotEmpty(text) && ExpressionUtil.isBackendExpressionValue(text)) {
            return text;
        }
        
        JsonNode complexValuesNode = getStringJsonProperty(propertyName, elementNode);
        if (complexValuesNode != null) {
            complexValuesNode = CommonJsonUtil.validateIfNodeIsTextual(complexValuesNode);
            JsonNode itemsNode = complexValuesNode.get(valueName);
            if (itemsNode != null && itemsNode.isArray()) {
                for (JsonNode itemNode : itemsNode) {
                    JsonNode code = itemNode.get(complexItemId);
                    if (code != null && StringUtils.isNotEmpty(code.asText())) {
                        values.add(code.asText());
                    }
                }
            }
        }

        return StringUtils.join(values, ',');
    }

    /**
     * A textual property is parsed as JSON text. A non-textual node has empty asText(), so its own
     * serialized form is parsed again instead. Parse failures become unchecked RuntimeExceptions
     * that carry only the message, and an absent property gives null.
     */
    protected JsonNode getStringJsonProperty(String name, JsonNode objectNode) {
        JsonNode raw = CommonJsonUtil.getProperty(name, objectNode);
        if (raw != null) {
            try {
                if (raw.asText().length() > 0) {
                    return mapper.readTree(raw.asText());
                }
                return mapper.readTree(raw.toString());
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
        return null;
    }

}
