package com.jalvibex.design.engine.api.runtime;

import java.util.Collection;

/**
 * A fluent builder to clone models
 */
public interface ModelCloner {

    /**
     * The id of the model to be cloned.
     */
    ModelCloner cloneModelId(String modelId);

    /**
     * An optional property that defines into which workspace the model should be cloned.
     */
    ModelCloner workspaceId(String workspaceId);

    /**
     * An optional property that can be used to specify the key of the cloned model.
     */
    ModelCloner key(String key);

    /**
     * To make the cloned {@link Model} publicly accessible
     */
    ModelCloner publicModel();

    /**
     * To make the cloned {@link Model} private to the creator of the model
     */
    ModelCloner privateModel();

    /**
     * Use this method to make the cloned model internal.
     */
    ModelCloner internalModel();

    /**
     * Defines the name of the model to be created
     */
    ModelCloner name(String name);

    /**
     * The description of the model to create
     */
    ModelCloner description(String description);

    /**
     * Tags to be added onto the cloned {@link Model}
     */
    ModelCloner tags(Collection<String> tags);

    /**
     * The category of the palette definition to be used by the cloned {@link Model}
     */
    ModelCloner paletteDefinitionCategory(String paletteDefinitionCategory);

    /**
     * The key of the palette definition to be used by the cloned {@link Model}
     */
    ModelCloner paletteDefinitionKey(String paletteDefinitionKey);

    /**
     * Whether or not to clone the references - meaning the {@link Model}s that are linked to the cloned {@link Model} get cloned as well.
     */
    ModelCloner cloneReferences();

    /**
     * Executes the model-cloning and passes the cloned {@link Model} object back.
     */
    Model cloneModel();
}
