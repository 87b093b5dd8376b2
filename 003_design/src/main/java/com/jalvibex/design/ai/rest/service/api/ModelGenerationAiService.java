package com.jalvibex.design.ai.rest.service.api;

/**
 * Generates models with an AI chat model.
 */
public interface ModelGenerationAiService {

}
