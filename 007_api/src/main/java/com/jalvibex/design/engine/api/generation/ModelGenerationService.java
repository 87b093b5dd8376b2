/*
 * Entry point for the generation API. It hands out builders and queries for generations and their
 * parts, takes an id wherever an existing record is updated, fetched or deleted, and deletes a
 * generation or a part by id.
 */
package com.jalvibex.design.engine.api.generation;

public interface ModelGenerationService {

    ModelGenerationBuilder createModelGenerationBuilder();

    ModelGenerationUpdateBuilder createModelGenerationUpdateBuilder(String modelGenerationId);

    ModelGenerationQuery createModelGenerationQuery();

    ModelGenerationPartBuilder createModelGenerationPartBuilder();

    ModelGenerationPartUpdateBuilder createModelGenerationPartUpdateBuilder(String modelGenerationPartId);

    ModelGenerationPartQuery createModelGenerationPartQuery();
    
    ModelGenerationPart getModelGenerationPartWithResponse(String modelGenerationPartId);

    void deleteModelGeneration(String modelGenerationId);
    void deleteModelGenerationPart(String modelGenerationPartId);
}
