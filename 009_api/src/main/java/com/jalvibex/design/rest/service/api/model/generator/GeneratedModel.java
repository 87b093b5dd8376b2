/*
 * Immutable holder pairing a generated model's key, name and JSON tree with its model type. The
 * constructor fixes all four and getters only read them.
 */
package com.jalvibex.design.rest.service.api.model.generator;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;

/**
 * A model produced by a generator, before it is added to the generator response.
 */
public class GeneratedModel {

    protected final String modelKey;
    protected final String modelName;
    protected final ObjectNode modelJsonNode;
    protected final ModelType modelType;

    public GeneratedModel(String modelKey, String modelName, ObjectNode modelJsonNode, ModelType modelType) {
        this.modelKey = modelKey;
        this.modelName = modelName;
        this.modelJsonNode = modelJsonNode;
        this.modelType = modelType;
    }

    public String getModelKey() {
        return modelKey;
    }

    public String getModelName() {
        return modelName;
    }

    /**
     * Returns the same ObjectNode passed to the constructor, so edits made through it are seen by
     * every holder of this instance even though the field is final.
     */
    public ObjectNode getModelJsonNode() {
        return modelJsonNode;
    }

    public ModelType getModelType() {
        return modelType;
    }
}
