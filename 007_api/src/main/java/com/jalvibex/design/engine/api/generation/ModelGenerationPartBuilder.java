/*
 * Chained setters fill in a new generation part, and save returns the stored ModelGenerationPart.
 * Every setter returns the builder, so calls can be made in any order before save.
 */
package com.jalvibex.design.engine.api.generation;

public interface ModelGenerationPartBuilder {

    /**
     * Links the part to its parent, whose id comes from a ModelGeneration created through
     * ModelGenerationBuilder.
     */
    ModelGenerationPartBuilder modelGenerationId(String modelGenerationId);

    ModelGenerationPartBuilder key(String key);

    ModelGenerationPartBuilder name(String name);

    ModelGenerationPartBuilder userPrompt(String userPrompt);

    ModelGenerationPartBuilder systemPrompt(String systemPrompt);

    ModelGenerationPartBuilder status(String status);

    ModelGenerationPartBuilder type(String type);

    ModelGenerationPartBuilder referenceScopeKey(String referenceScopeKey);

    ModelGenerationPartBuilder referenceScopeType(String referenceScopeType);

    ModelGenerationPartBuilder response(String response);

    ModelGenerationPartBuilder modelContent(String modelContent);

    ModelGenerationPartBuilder partReference(String partReference);

    /**
     * Takes a boxed Integer here, while the update builder's partCount takes a primitive int.
     */
    ModelGenerationPartBuilder partCount(Integer partCount);

    ModelGenerationPart save();

}
