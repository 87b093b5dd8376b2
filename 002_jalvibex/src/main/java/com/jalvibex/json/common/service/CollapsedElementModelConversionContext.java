/*
 * Conversion context for one collapsed element. It adds four string-keyed maps of JSON nodes that
 * its users fill and read during conversion.
 */
package com.jalvibex.json.common.service;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

public interface CollapsedElementModelConversionContext extends ModelConversionContext {

    Map<String, JsonNode> getShapeMap();

    Map<String, JsonNode> getSourceRefMap();

    Map<String, JsonNode> getEdgeMap();

    Map<String, List<JsonNode>> getSourceAndTargetMap();

}
