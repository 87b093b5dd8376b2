package com.jalvibex.design.ai.rest.service.api;

/**
 * marker interface for automatic setup of the AI REST api
 */
public interface DesignAiRestMarker {

}
