package com.jalvibex.design.engine.api.runtime;

import com.jalvibex.design.engine.api.ModelType;

import java.util.Collection;

/**
 * A fluent builder for creating new {@link Model} instances.
 */
public interface ModelBuilder {
    
    /**
     * ModelService.updateModelKey can change this key after creation.
     */
    ModelBuilder key(String key);

    /**
     * Defines the type of the model
     */
    ModelBuilder type(ModelType type);

    /**
     * Use this method to make the model publicly accessible
     */
    ModelBuilder publicModel();

    /**
     * Use this method to make the model private to the creator of the model
     */
    ModelBuilder privateModel();

    /**
     * Use this method to make the model internal.
     */
    ModelBuilder internalModel();

    /**
     * Defines the name of the model to be created
     */
    ModelBuilder name(String name);

    /**
     * The description of the model to create
     */
    ModelBuilder description(String description);
    
    /**
     * Palette category and key are set independently. ModelCloner and ModelQuery accept the same
     * pair.
     */
    ModelBuilder paletteDefinitionCategory(String paletteDefinitionCategory);
    
    ModelBuilder paletteDefinitionKey(String paletteDefinitionKey);

    /**
     * Specify the tenant id of the created model.
     */
    ModelBuilder tenantId(String tenantId);
    
    /**
     * Defines into which workspace, by key, the model will be created.
     * To select the workspace by its identifier, invoke {@link #workspaceId(String)} instead.
     */
    ModelBuilder workspaceKey(String workspaceKey);
    
    /**
     * Defines into which workspace the model will be created.
     * To select the workspace by its key, invoke {@link #workspaceKey(String)} instead.
     * 
     * @param workspaceId The identifier of the workspace
     */
    ModelBuilder workspaceId(String workspaceId);

    /**
     * Define the content of the model to be created.
     */
    ModelBuilder content(String content);

    /**
     * Tags are given by name here, while Model.getTags returns them as ModelTag objects.
     */
    ModelBuilder tags(Collection<String> tags);

    /**
     * Use this method to mark the created model as a model template
     */
    ModelBuilder useAsModelTemplate();

    /**
     * Mark that the model will be related to the model with the given key
     */
    ModelBuilder relatedModelKey(String relatedModelKey);

    /**
     * The {@code ModelType} of the model given with {@code relatedModelKey}
     */
    ModelBuilder relatedModelType(ModelType relatedModelType);
    
    /**
     * Creates the new model and stores it.
     */
    Model create();
    
}
