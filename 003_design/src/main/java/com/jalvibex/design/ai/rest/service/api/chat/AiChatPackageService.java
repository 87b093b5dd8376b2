// Stand-in: the AI chat and model-generation part is not in this tree; this type holds only what
// RestAiAutoConfiguration and DesignAiRestConfiguration construct and call, and does no AI work.
package com.jalvibex.design.ai.rest.service.api.chat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.ai.rest.service.api.chat.tools.modelinfo.ModelInfoExtractorService;
import com.jalvibex.design.engine.api.runtime.ModelService;

import org.springframework.ai.chat.client.ChatClient;

/**
 * AI chat about an app or plugin package.
 */
public class AiChatPackageService {

    protected final ChatClient chatClient;
    protected final ModelService modelService;
    protected final ModelInfoExtractorService modelInfoExtractorService;
    protected final ObjectMapper objectMapper;
    protected final int nrOfHistoricMessages;

    public AiChatPackageService(ChatClient chatClient, ModelService modelService, ModelInfoExtractorService modelInfoExtractorService, ObjectMapper objectMapper, int nrOfHistoricMessages) {
        this.chatClient = chatClient;
        this.modelService = modelService;
        this.modelInfoExtractorService = modelInfoExtractorService;
        this.objectMapper = objectMapper;
        this.nrOfHistoricMessages = nrOfHistoricMessages;
    }
}
