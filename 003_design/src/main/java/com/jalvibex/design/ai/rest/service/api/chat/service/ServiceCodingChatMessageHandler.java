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
