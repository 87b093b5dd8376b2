package com.jalvibex.design.ai.rest.service.api.chat.bpmn;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.ai.rest.service.api.chat.CodingChatMessageHandler;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.ModelService;

/**
 * AI chat handler for script code in process models.
 */
public class BpmnCodingChatMessageHandler implements CodingChatMessageHandler {

    protected final ModelService modelService;
    protected final ObjectMapper objectMapper;

    public BpmnCodingChatMessageHandler(ModelService modelService, ObjectMapper objectMapper) {
        this.modelService = modelService;
        this.objectMapper = objectMapper;
    }

    @Override
    public ModelType getModelType() {
        return ModelType.bpmn;
    }
}
