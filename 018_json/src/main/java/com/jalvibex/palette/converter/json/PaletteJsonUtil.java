/*
 * Stateless static helpers that move values between Jackson trees and model code, skipping absent
 * values. The read helpers look fields up with path(), which yields a MissingNode instead of null
 * for an absent key. They pass only present values to the consumer, so model defaults stay in
 * place. The write helpers add a field only when the value is present, so optional fields are left
 * out rather than written as null or empty.
 */
package com.jalvibex.palette.converter.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class PaletteJsonUtil {

    public static List<String> asStringList(JsonNode node) {
        return asList(node, JsonNode::asText);
    }

    /**
     * Returns null for a missing node, so callers can tell an absent key from an empty array.
     * Iterating a scalar or JSON null node yields no elements and gives an empty list, while an
     * object node yields its field values.
     */
    public static <T> List<T> asList(JsonNode node, Function<JsonNode, T> nodeConverter) {
        if (node.isMissingNode()) {
            return null;
        }

        List<T> list = new ArrayList<>(node.size());
        for (JsonNode n : node) {
            list.add(nodeConverter.apply(n));
        }
        return list;
    }

    public static Set<String> asStringSet(JsonNode node) {
        if (node.isMissingNode()) {
            return null;
        }

        // LinkedHashSet keeps first-seen order and drops repeats, so ["a","b","a"] becomes [a, b].
        Set<String> list = new LinkedHashSet<>(node.size());
        for (JsonNode n : node) {
            list.add(n.asText());
        }
        return list;
    }

    public static void applyIfNotEmpty(JsonNode rootNode, String name, Consumer<String> applyFunction) {
        JsonNode node = rootNode.path(name);
        applyIfNotEmpty(node, applyFunction);
    }

    /**
     * asText(null) yields null for a missing or JSON null node and the text form otherwise, so 5
     * arrives as "5". An empty string is skipped here but passed on by applyIfNotNull.
     */
    public static void applyIfNotEmpty(JsonNode node, Consumer<String> applyFunction) {
        String value = node.asText(null);
        if (PaletteJsonUtil.isNotEmpty(value)) {
            applyFunction.accept(value);
        }
    }

    public static void applyIfNotNull(JsonNode rootNode, String name, Consumer<String> applyFunction) {
        JsonNode node = rootNode.path(name);
        applyIfNotNull(node, applyFunction);
    }

    public static void applyIfNotNull(JsonNode node, Consumer<String> applyFunction) {
        String value = node.asText(null);
        if (value != null) {
            applyFunction.accept(value);
        }
    }



    public static void applyIfNotEmptyNode(JsonNode rootNode, String name, Consumer<JsonNode> applyFunction) {
        JsonNode node = rootNode.path(name);
        applyIfNotEmptyNode(node, applyFunction);
    }

    /**
     * Unlike applyIfNotEmpty, scalars are passed as nodes, and an empty text node still counts as
     * a value; only empty arrays and objects are skipped.
     */
    public static void applyIfNotEmptyNode(JsonNode node, Consumer<JsonNode> applyFunction) {
        if (node.isMissingNode() || node.isNull()) {
            return;
        }

        // If there are no elements in an array or object, ignore
        if (node.isContainerNode()) {
            if (!node.isEmpty()) {
                applyFunction.accept(node);
            }
        } else {
            // Handle non-container types (e.g., textual, numeric)
            applyFunction.accept(node);
        }
    }



    public static void applyIfNumber(JsonNode rootNode, String name, Consumer<Integer> applyFunction) {
        JsonNode node = rootNode.path(name);
        if (node.isNumber()) {
            // intValue() truncates a fractional number, so 2.7 arrives as 2, while textual "2" is
            // not a number and is skipped.
            applyFunction.accept(node.intValue());
        }
    }

    public static void applyIfDouble(JsonNode rootNode, String name, Consumer<Double> applyFunction) {
        JsonNode node = rootNode.path(name);
        if (node.isNumber()) {
            applyFunction.accept(node.doubleValue());
        }
    }

    public static void applyIfBoolean(JsonNode rootNode, String name, Consumer<Boolean> applyFunction) {
        JsonNode node = rootNode.path(name);
        // Only JSON true or false qualify; the string "true" is skipped.
        if (node.isBoolean()) {
            applyFunction.accept(node.booleanValue());
        }
    }


    public static void setArrayNodeIfNotEmpty(ObjectNode objectNode, String fieldName, Supplier<Collection<String>> supplier) {
        // The supplier is called once. A null or empty result writes nothing and leaves any
        // existing field as it is, while a non-empty one replaces that field with a new array.
        Collection<String> collection = supplier.get();
        if (collection == null || collection.isEmpty()) {
            return;
        }

        ArrayNode node = objectNode.putArray(fieldName);
        for (String value : collection) {
            node.add(value);
        }
    }

    public static void setIfNotEmpty(ObjectNode node, String name, String value) {
        if (PaletteJsonUtil.isNotEmpty(value)) {
            node.put(name, value);
        }
    }

    public static void setIfNotEmpty(ObjectNode node, String name, JsonNode valueNode) {
        // Unlike applyIfNotEmptyNode, a JSON null node is not filtered out and is written as an
        // explicit null; a Java null or a missing node writes nothing.
        if (valueNode == null || valueNode.isMissingNode()) {
            return;
        }

        // If there are no elements in an array or object, ignore
        if (valueNode.isContainerNode()) {
            if (!valueNode.isEmpty()) {
                node.set(name, valueNode);
            }
        } else {
            // Handle non-container types (e.g., textual, numeric)
            node.set(name, valueNode);
        }
    }



    /**
     * These overloads keep empty strings, unlike setIfNotEmpty, which drops them.
     */
    public static void setIfNotNull(ObjectNode node, String name, String value) {
        if (value != null) {
            node.put(name, value);
        }
    }

    public static void setIfNotNull(ObjectNode node, String name, Integer value) {
        if (value != null) {
            node.put(name, value);
        }
    }

    public static void setIfNotNull(ObjectNode node, String name, Double value) {
        if (value != null) {
            node.put(name, value);
        }
    }

    public static void setBooleanIfNotNull(ObjectNode node, String name, Boolean value) {
        if (value != null) {
            node.put(name, value);
        }
    }


    /**
     * Only null is skipped. Boolean.valueOf is true just for "true" in any letter case, so "" or
     * "yes" is written as false.
     */
    public static void setBooleanIfNotEmpty(ObjectNode node, String name, String value) {
        if (value != null) {
            node.put(name, Boolean.valueOf(value));
        }
    }



    protected static boolean isNotEmpty(String string) {
        return string != null && string.length() != 0;
    }
}
