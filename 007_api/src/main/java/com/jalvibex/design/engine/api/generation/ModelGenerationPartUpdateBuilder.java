/*
 * Changes fields of an existing part, whose id is passed to
 * ModelGenerationService.createModelGenerationPartUpdateBuilder, and save returns the part. The
 * parent generation id and part reference have no setter here, so they cannot be changed through
 * this builder.
 */
package com.jalvibex.design.engine.api.generation;

public interface ModelGenerationPartUpdateBuilder {

    ModelGenerationPartUpdateBuilder key(String key);

    ModelGenerationPartUpdateBuilder name(String name);

    ModelGenerationPartUpdateBuilder userPrompt(String userPrompt);

    ModelGenerationPartUpdateBuilder systemPrompt(String systemPrompt);

    ModelGenerationPartUpdateBuilder status(String status);

    ModelGenerationPartUpdateBuilder type(String type);

    ModelGenerationPartUpdateBuilder referenceScopeKey(String referenceScopeKey);

    ModelGenerationPartUpdateBuilder referenceScopeType(String referenceScopeType);

    ModelGenerationPartUpdateBuilder response(String response);

    ModelGenerationPartUpdateBuilder modelContent(String modelContent);

    ModelGenerationPartUpdateBuilder partCount(int partCount);

    ModelGenerationPart save();

}
