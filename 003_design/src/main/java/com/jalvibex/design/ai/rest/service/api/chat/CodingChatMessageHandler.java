package com.jalvibex.design.ai.rest.service.api.chat;

import com.jalvibex.design.engine.api.ModelType;

/**
 * Answers AI chat messages about script code in models of one type.
 */
public interface CodingChatMessageHandler {

    ModelType getModelType();
}
