package com.jalvibex.json.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.json.common.service.CommonConversionContext;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for editor JSON shapes: a shape is {resourceId, stencil:{id}, properties:{...},
 * childShapes, outgoing}. Property lookups read the shape's "properties"; a node without
 * "properties" (such as a nested configuration object) is read directly.
 */
public class CommonJsonUtil implements EditorConstants {

    protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Null when the node or the property is absent; a JSON null is returned as it is.
     */
    public static JsonNode getProperty(String name, JsonNode objectNode) {
        if (objectNode == null) {
            return null;
        }
        JsonNode propertiesNode = objectNode.get(EDITOR_SHAPE_PROPERTIES);
        return propertiesNode != null ? propertiesNode.get(name) : objectNode.get(name);
    }

    /**
     * The property as text; null when absent or JSON null. Objects and arrays give "".
     */
    public static String getPropertyValueAsString(String name, JsonNode objectNode) {
        JsonNode propertyNode = getProperty(name, objectNode);
        if (propertyNode != null && !propertyNode.isNull()) {
            return propertyNode.asText();
        }
        return null;
    }

    public static String getRuntimePropertyValueAsString(String name, JsonNode objectNode) {
        return getPropertyValueAsString(name + "-run", objectNode);
    }

    /**
     * The non-empty "-run" value, else the plain value.
     */
    public static String getRuntimeOrDefaultPropertyValue(String name, JsonNode objectNode) {
        String runtimeValue = getRuntimePropertyValueAsString(name, objectNode);
        if (StringUtils.isNotEmpty(runtimeValue)) {
            return runtimeValue;
        }
        return getPropertyValueAsString(name, objectNode);
    }

    public static boolean getPropertyValueAsBoolean(String name, JsonNode objectNode) {
        return getPropertyValueAsBoolean(name, objectNode, false);
    }

    /**
     * "true" or "Yes" give true, "false" or "No" give false (any case); anything else, including an
     * absent property, gives the default.
     */
    public static boolean getPropertyValueAsBoolean(String name, JsonNode objectNode, boolean defaultValue) {
        String value = getPropertyValueAsString(name, objectNode);
        if ("true".equalsIgnoreCase(value) || PROPERTY_VALUE_YES.equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value) || PROPERTY_VALUE_NO.equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * A direct field of the node (not under "properties") as text; null when absent or JSON null.
     */
    public static String getValueAsString(String name, JsonNode objectNode) {
        JsonNode valueNode = objectNode != null ? objectNode.get(name) : null;
        if (valueNode != null && !valueNode.isNull()) {
            return valueNode.asText();
        }
        return null;
    }

    public static boolean getValueAsBoolean(String name, JsonNode objectNode) {
        JsonNode valueNode = objectNode != null ? objectNode.get(name) : null;
        return valueNode != null && !valueNode.isNull() && valueNode.asBoolean();
    }

    /**
     * Complex values are sometimes stored as JSON text; such text is parsed into a tree. Anything
     * else, including text that is not JSON, is returned unchanged.
     */
    public static JsonNode validateIfNodeIsTextual(JsonNode node) {
        if (node != null && node.isTextual() && StringUtils.isNotEmpty(node.asText())) {
            try {
                return OBJECT_MAPPER.readTree(node.asText());
            } catch (Exception e) {
                return node;
            }
        }
        return node;
    }

    /**
     * False for null, missing, JSON null, empty text and empty containers.
     */
    public static boolean isNotEmpty(JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return false;
        }
        if (node.isContainerNode()) {
            return node.size() > 0;
        }
        return StringUtils.isNotEmpty(node.asText());
    }

    /**
     * The element id: the "id" property when set, else the shape's resourceId.
     */
    public static String getElementId(JsonNode shapeNode) {
        String overrideId = getPropertyValueAsString(PROPERTY_OVERRIDE_ID, shapeNode);
        if (StringUtils.isNotEmpty(overrideId)) {
            return overrideId.trim();
        }
        return shapeNode.path(EDITOR_SHAPE_ID).asText(null);
    }

    /**
     * The element id of the shape whose outgoing list holds the flow, searching nested child
     * shapes too; null when none does.
     */
    public static String lookForSourceRef(String flowResourceId, JsonNode childShapesNode) {
        if (childShapesNode == null) {
            return null;
        }
        for (JsonNode childNode : childShapesNode) {
            for (JsonNode outgoingNode : childNode.path("outgoing")) {
                if (flowResourceId.equals(outgoingNode.path(EDITOR_SHAPE_ID).asText(null))) {
                    return getElementId(childNode);
                }
            }
            String sourceRef = lookForSourceRef(flowResourceId, childNode.get(EDITOR_CHILD_SHAPES));
            if (sourceRef != null) {
                return sourceRef;
            }
        }
        return null;
    }

    public static String getEditorStencilId(JsonNode shapeNode) {
        return shapeNode.path(EDITOR_STENCIL).path(EDITOR_STENCIL_ID).asText(null);
    }

    public static String getPropertiesStencilId(JsonNode shapeNode) {
        return shapeNode.path(EDITOR_SHAPE_PROPERTIES).path(EDITOR_STENCIL_ID_ATTRIBUTE).asText(null);
    }

    public static String getSuperStencilId(JsonNode shapeNode) {
        return shapeNode.path(EDITOR_SHAPE_PROPERTIES).path(EDITOR_SUPER_STENCIL_ID).asText(null);
    }

    /**
     * The "stencilsuperids" property, given as an array or as array text; empty when absent.
     */
    public static List<String> getParentStencilIds(JsonNode shapeNode) {
        JsonNode idsNode = shapeNode.path(EDITOR_SHAPE_PROPERTIES).path(EDITOR_SUPER_STENCIL_IDS);
        if (idsNode.isTextual()) {
            idsNode = extractArrayFromText(idsNode.asText());
        }
        List<String> parentStencilIds = new ArrayList<>();
        if (idsNode.isArray()) {
            for (JsonNode idNode : idsNode) {
                if (StringUtils.isNotEmpty(idNode.asText())) {
                    parentStencilIds.add(idNode.asText());
                }
            }
        }
        return parentStencilIds;
    }

    /**
     * The properties stencil id, else the editor stencil id.
     */
    public static String determineStencilId(JsonNode shapeNode) {
        String stencilId = getPropertiesStencilId(shapeNode);
        if (StringUtils.isEmpty(stencilId)) {
            stencilId = getEditorStencilId(shapeNode);
        }
        return stencilId;
    }

    /**
     * The shape's stencil in the context's palette: its own id, then its super id, then its parent
     * ids. Null without a palette or a match.
     */
    public static Stencil getStencil(JsonNode shapeNode, CommonConversionContext context) {
        PaletteModel paletteModel = context != null ? context.getPaletteModel() : null;
        Stencil stencil = getStencil(determineStencilId(shapeNode), paletteModel);
        if (stencil == null) {
            stencil = getStencil(getSuperStencilId(shapeNode), paletteModel);
        }
        if (stencil == null && paletteModel != null) {
            for (String parentStencilId : getParentStencilIds(shapeNode)) {
                stencil = paletteModel.getStencil(parentStencilId);
                if (stencil != null) {
                    break;
                }
            }
        }
        return stencil;
    }

    public static Stencil getStencil(String stencilId, PaletteModel paletteModel) {
        if (paletteModel == null || StringUtils.isEmpty(stencilId)) {
            return null;
        }
        return paletteModel.getStencil(stencilId);
    }

    /**
     * The stencil's properties with those of its property packages, keyed by id ignoring case.
     * Without a palette only the stencil's own properties; empty for a null stencil.
     */
    public static Map<String, Property> getStencilProperties(Stencil stencil, CommonConversionContext context) {
        if (stencil == null) {
            return Collections.emptyMap();
        }
        if (context != null && context.getPaletteModel() != null) {
            return context.getPaletteModel().getStencilProperties(stencil);
        }
        Map<String, Property> properties = new LinkedCaseInsensitiveMap<>();
        if (stencil.getProperties() != null) {
            for (Property property : stencil.getProperties()) {
                properties.put(property.getId(), property);
            }
        }
        return properties;
    }

    /**
     * Null or empty values leave the key absent.
     */
    public static void setPropertyValue(String name, String value, ObjectNode propertiesNode) {
        if (StringUtils.isNotEmpty(value)) {
            propertiesNode.put(name, value);
        }
    }

    /**
     * Null, missing and empty nodes leave the key absent.
     */
    public static void setPropertyValue(String name, JsonNode value, ObjectNode propertiesNode) {
        if (isNotEmpty(value)) {
            propertiesNode.set(name, value);
        }
    }

    /**
     * An expression always goes to the "-run" key. Simple types also show it as their plain value;
     * a "Complex" value keeps its plain key for the item editor.
     */
    public static void setPropertyExpressionValue(String name, String value, ObjectNode propertiesNode, String type) {
        setPropertyValue(name + "-run", value, propertiesNode);
        if (!"Complex".equalsIgnoreCase(type)) {
            setPropertyValue(name, value, propertiesNode);
        }
    }

    /**
     * Reads a list stored as text, either JSON array text such as ["A","B"] or a plain list such as
     * [A, B] or A,B.
     */
    public static ArrayNode extractArrayFromText(String text) {
        ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();
        if (StringUtils.isBlank(text)) {
            return arrayNode;
        }
        try {
            JsonNode parsed = OBJECT_MAPPER.readTree(text);
            if (parsed.isArray()) {
                return (ArrayNode) parsed;
            }
        } catch (Exception e) {
            // not JSON, split it below
        }
        for (String item : StringUtils.strip(text.trim(), "[]").split(",")) {
            String value = StringUtils.strip(item.trim(), "\"'");
            if (!value.isEmpty()) {
                arrayNode.add(value);
            }
        }
        return arrayNode;
    }

    /**
     * Writes {id, key} under the field for a model key. A key the context does not know for the
     * type, or a null type, gets the id "importId_" plus the key. An empty key writes nothing.
     */
    public static void addModelInformationToJson(ModelType modelType, String modelKey, ObjectNode propertiesNode, String fieldName,
            JsonConversionContext context) {
        if (StringUtils.isNotEmpty(modelKey)) {
            ObjectNode modelRefNode = propertiesNode.putObject(fieldName);
            if (context != null && modelType != null && context.hasModelInfoForKey(modelKey, modelType)) {
                modelRefNode.put("id", context.getModelInfoByKey(modelKey, modelType).getId());
            } else {
                modelRefNode.put("id", "importId_" + modelKey);
            }
            modelRefNode.put("key", modelKey);
        }
    }

    public static void addModelInformationToJson(Property property, String modelKey, ObjectNode propertiesNode, String fieldName,
            JsonConversionContext context) {
        addModelInformationToJson(modelTypeFromFilter(property), modelKey, propertiesNode, fieldName, context);
    }

    /**
     * The model type named by the property's first filter; null without a filter or for an unknown
     * one.
     */
    public static ModelType modelTypeFromFilter(Property property) {
        List<String> filters = property.getFilter();
        if (filters == null || filters.isEmpty() || filters.get(0) == null) {
            return null;
        }
        switch (filters.get(0)) {
            case "xfm": return ModelType.form;
            case "cas": return ModelType.cmmn;
            case "mod": return ModelType.bpmn;
            case "decisionTable": return ModelType.dmn;
            case "securityPolicy": return ModelType.security;
            default:
                try {
                    return ModelType.valueOf(filters.get(0));
                } catch (IllegalArgumentException e) {
                    return null;
                }
        }
    }

    /**
     * Sets each property that has a runtime ("-run") value to that value, so the runtime value is
     * what the regular property carries. Empty text does not count; arrays and objects do.
     */
    public static void evaluateExpressionProperties(JsonNode shapeNode) {
        JsonNode propertiesNode = shapeNode.path(EDITOR_SHAPE_PROPERTIES);
        if (!propertiesNode.isObject()) {
            return;
        }
        List<String> runtimeNames = new ArrayList<>();
        Iterator<String> fieldNames = propertiesNode.fieldNames();
        while (fieldNames.hasNext()) {
            String fieldName = fieldNames.next();
            if (fieldName.endsWith("-run") && fieldName.length() > 4) {
                runtimeNames.add(fieldName);
            }
        }
        for (String runtimeName : runtimeNames) {
            JsonNode runtimeValue = propertiesNode.get(runtimeName);
            if ((runtimeValue.isValueNode() && StringUtils.isNotEmpty(runtimeValue.asText(null))) || runtimeValue.isContainerNode()) {
                ((ObjectNode) propertiesNode).set(runtimeName.substring(0, runtimeName.length() - 4), runtimeValue);
            }
        }
    }

    /**
     * Copies the field when the source has a non-null value for it.
     */
    public static void copyValue(String fieldName, ObjectNode target, JsonNode source) {
        if (source.hasNonNull(fieldName)) {
            target.set(fieldName, source.get(fieldName));
        }
    }

    /**
     * Follows a dotted path such as "properties.model"; a missing node, never null, when absent.
     */
    public static JsonNode findValueFromPath(String path, JsonNode node) {
        JsonNode valueNode = node;
        for (String element : path.split("\\.")) {
            valueNode = valueNode.path(element);
        }
        return valueNode;
    }

    /**
     * Missing and null values are not written.
     */
    public static void setValue(JsonNode value, String fieldName, ObjectNode target) {
        if (value != null && !value.isMissingNode() && !value.isNull()) {
            target.set(fieldName, value);
        }
    }

    /**
     * Writes the value at a dotted path, creating the objects on the way; missing and null values
     * are not written.
     */
    public static void setValueAtPath(JsonNode value, String path, ObjectNode target) {
        if (value == null || value.isMissingNode() || value.isNull()) {
            return;
        }
        String[] elements = path.split("\\.");
        ObjectNode targetNode = target;
        for (int i = 0; i < elements.length - 1; i++) {
            targetNode = targetNode.withObjectProperty(elements[i]);
        }
        targetNode.set(elements[elements.length - 1], value);
    }

    /**
     * Each mapping names a field of the value (key) and the dotted path it is written to (value).
     */
    public static void addValueUsingPathMappings(JsonNode value, Map<String, String> pathMappings, ObjectNode target) {
        for (Map.Entry<String, String> mapping : pathMappings.entrySet()) {
            setValueAtPath(value.path(mapping.getKey()), mapping.getValue(), target);
        }
    }
}
