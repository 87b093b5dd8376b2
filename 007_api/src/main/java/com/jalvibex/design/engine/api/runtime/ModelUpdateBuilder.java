package com.jalvibex.design.engine.api.runtime;

import java.util.Collection;

/**
 * A fluent builder for updating {@link Model} instances.
 */
public interface ModelUpdateBuilder {
    
    ModelUpdateBuilder modelId(String modelId);

    ModelUpdateBuilder name(String name);

    ModelUpdateBuilder description(String description);
    
    /**
     * Tags are passed by name, as in ModelBuilder.tags.
     */
    ModelUpdateBuilder tags(Collection<String> tags);

    ModelUpdateBuilder content(String content);
    
    ModelUpdateBuilder svg(String svg);

    /**
     * Stored as bytes and exposed through Model.getThumbnail.
     */
    ModelUpdateBuilder thumbnail(byte[] thumbnail);

    /**
     * Creates new model content version
     */
    ModelUpdateBuilder newVersion();

    /**
     * Defines the user updating the model.
     */
    ModelUpdateBuilder updateUserId(String userId);

    /**
     * Defines whether the model being updated should be marked as a model template or not
     */
    ModelUpdateBuilder useAsModelTemplate(boolean useAsModelTemplate);

    /**
     * Updates the {@link Model} without checking whether it is locked ({@link Model#getLockedBy()})
     */
    ModelUpdateBuilder withoutLockCheck();

    /**
     * Updates the underlying model with the information provided
     */
    Model update();
    
}
