package com.jalvibex.design.ai.rest.service.api.chat.tools.modelinfo;

/**
 * Extracts model information for the AI chat tools.
 */
public interface ModelInfoExtractorService {

}
