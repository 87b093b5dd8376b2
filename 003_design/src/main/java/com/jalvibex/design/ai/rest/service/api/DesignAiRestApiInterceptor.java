package com.jalvibex.design.ai.rest.service.api;

/**
 * Hooks for the AI REST operations.
 */
public interface DesignAiRestApiInterceptor {

}
