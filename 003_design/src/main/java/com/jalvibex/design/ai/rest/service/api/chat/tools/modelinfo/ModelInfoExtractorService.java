// Stand-in: the AI chat and model-generation part is not in this tree; this type holds only what
// RestAiAutoConfiguration and DesignAiRestConfiguration construct and call, and does no AI work.
package com.jalvibex.design.ai.rest.service.api.chat.tools.modelinfo;

/**
 * Extracts model information for the AI chat tools.
 */
public interface ModelInfoExtractorService {

}
