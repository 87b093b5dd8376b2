/*
 * Read-only view of new model content: JSON node, thumbnail and SVG.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.fasterxml.jackson.databind.JsonNode;

public interface NewModelContent {

    JsonNode getModelNode();

    byte[] getThumbnail();

    String getModelSvg();
}
