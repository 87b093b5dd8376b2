// Stand-in: the AI chat and model-generation part is not in this tree; this type holds only what
// RestAiAutoConfiguration and DesignAiRestConfiguration construct and call, and does no AI work.
package com.jalvibex.design.ai.rest.service.api.chat;

import com.jalvibex.design.engine.api.ModelType;

/**
 * Answers AI chat messages about models of one type.
 */
public interface ChatMessageHandler {

    ModelType getModelType();
}
