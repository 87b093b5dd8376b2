// Stand-in: the AI chat and model-generation part is not in this tree; this type holds only what
// RestAiAutoConfiguration and DesignAiRestConfiguration construct and call, and does no AI work.
package com.jalvibex.design.ai.rest.service.api;

/**
 * marker interface for automatic setup of the AI REST api
 */
public interface DesignAiRestMarker {

}
