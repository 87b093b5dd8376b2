// Stand-in: the AI chat and model-generation part is not in this tree; this type holds only what
// RestAiAutoConfiguration and DesignAiRestConfiguration construct and call, and does no AI work.
package com.jalvibex.design.ai.rest.service.api.chat.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.ai.rest.service.api.chat.ChatMessageHandler;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.ModelService;

/**
 * AI chat handler for agent models.
 */
public class AgentModelChatMessageHandler implements ChatMessageHandler {

    protected final ModelService modelService;
    protected final ObjectMapper objectMapper;

    public AgentModelChatMessageHandler(ModelService modelService, ObjectMapper objectMapper) {
        this.modelService = modelService;
        this.objectMapper = objectMapper;
    }

    @Override
    public ModelType getModelType() {
        return ModelType.agent;
    }
}
