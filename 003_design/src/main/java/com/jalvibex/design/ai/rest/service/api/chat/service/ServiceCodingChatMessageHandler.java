// Stand-in: the AI chat and model-generation part is not in this tree; this type holds only what
// RestAiAutoConfiguration and DesignAiRestConfiguration construct and call, and does no AI work.
package com.jalvibex.design.ai.rest.service.api.chat.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.ai.rest.service.api.chat.CodingChatMessageHandler;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.ModelService;

/**
 * AI chat handler for script code in service models.
 */
public class ServiceCodingChatMessageHandler implements CodingChatMessageHandler {

    protected final ModelService modelService;
    protected final ObjectMapper objectMapper;

    public ServiceCodingChatMessageHandler(ModelService modelService, ObjectMapper objectMapper) {
        this.modelService = modelService;
        this.objectMapper = objectMapper;
    }

    @Override
    public ModelType getModelType() {
        return ModelType.service;
    }
}
