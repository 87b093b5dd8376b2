// Stand-in: the AI chat and model-generation part is not in this tree; this type holds only what
// RestAiAutoConfiguration and DesignAiRestConfiguration construct and call, and does no AI work.
package com.jalvibex.design.ai.rest.service.api.chat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.ModelType;

import java.util.Map;

import org.springframework.ai.chat.client.ChatClient;

/**
 * AI chat about one model, handed to the handler of its model type.
 */
public class AiChatModelService {

    protected final ChatClient chatClient;
    protected final ObjectMapper objectMapper;
    protected final Map<ModelType, ChatMessageHandler> chatMessageHandlers;
    protected final Map<ModelType, CodingChatMessageHandler> codingChatMessageHandlers;
    protected final int nrOfHistoricMessages;

    public AiChatModelService(ChatClient chatClient, ObjectMapper objectMapper, Map<ModelType, ChatMessageHandler> chatMessageHandlers, Map<ModelType, CodingChatMessageHandler> codingChatMessageHandlers, int nrOfHistoricMessages) {
        this.chatClient = chatClient;
        this.objectMapper = objectMapper;
        this.chatMessageHandlers = chatMessageHandlers;
        this.codingChatMessageHandlers = codingChatMessageHandlers;
        this.nrOfHistoricMessages = nrOfHistoricMessages;
    }
}
