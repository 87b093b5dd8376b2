/*
 * Exposes the model JSON together with a stream of the shapes found in it.
 */
package com.jalvibex.editor.json.shape;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.stream.Stream;

public interface ShapeProcessingContext {

    JsonNode modelNode();

    Stream<Shape> shapes();

}
