/*
 * Converts between T and Jackson trees, writing into a caller-supplied ObjectNode rather than
 * returning one.
 */
package com.jalvibex.palette.converter.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public interface JsonConverter<T> extends PaletteConstants {

    T convertToModel(JsonNode json);

    void convertToJson(ObjectNode node, T t);
}
