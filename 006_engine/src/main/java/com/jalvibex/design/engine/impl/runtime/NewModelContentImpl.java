/*
 * Immutable holder of a model's JSON node and SVG, given at construction.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.fasterxml.jackson.databind.JsonNode;

public class NewModelContentImpl implements NewModelContent {

    protected final JsonNode modelNode;
    protected final String svg;

    public NewModelContentImpl(JsonNode modelNode, String svg) {
        this.modelNode = modelNode;
        this.svg = svg;
    }

    @Override
    public JsonNode getModelNode() {
        return modelNode;
    }

    @Override
    public byte[] getThumbnail() {
        // Always returns null because this holder carries no thumbnail.
        return null;
    }

    @Override
    public String getModelSvg() {
        return svg;
    }
}
