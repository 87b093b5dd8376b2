/*
 * Updates an existing generation's name, prompt, status, generation type and scope type; it is
 * obtained by id from ModelGenerationService and finished by save.
 */
package com.jalvibex.design.engine.api.generation;

public interface ModelGenerationUpdateBuilder {

    ModelGenerationUpdateBuilder name(String name);

    ModelGenerationUpdateBuilder prompt(String prompt);

    ModelGenerationUpdateBuilder status(String status);

    ModelGenerationUpdateBuilder generationType(String generationType);

    ModelGenerationUpdateBuilder scopeType(String scopeType);

    ModelGeneration save();

}
