// Stand-in: the AI chat and model-generation part is not in this tree; this type holds only what
// RestAiAutoConfiguration and DesignAiRestConfiguration construct and call, and does no AI work.
package com.jalvibex.design.ai.rest.service.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.generation.ModelGenerationService;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.palette.api.PaletteRepositoryService;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.core.task.TaskExecutor;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Generates models with the AI chat client, on the model generator executor.
 */
public class ModelGenerationAiServiceImpl implements ModelGenerationAiService {

    protected final ChatClient chatClient;
    protected final ObjectMapper objectMapper;
    protected final ModelService modelService;
    protected final DesignManagementService managementService;
    protected final PaletteRepositoryService paletteRepositoryService;
    protected final ModelGenerationService modelGenerationService;
    protected final TransactionTemplate transactionTemplate;
    protected final TaskExecutor modelGeneratorTaskExecutor;

    public ModelGenerationAiServiceImpl(ChatClient chatClient, ObjectMapper objectMapper, ModelService modelService, DesignManagementService managementService, PaletteRepositoryService paletteRepositoryService, ModelGenerationService modelGenerationService, TransactionTemplate transactionTemplate, TaskExecutor modelGeneratorTaskExecutor) {
        this.chatClient = chatClient;
        this.objectMapper = objectMapper;
        this.modelService = modelService;
        this.managementService = managementService;
        this.paletteRepositoryService = paletteRepositoryService;
        this.modelGenerationService = modelGenerationService;
        this.transactionTemplate = transactionTemplate;
        this.modelGeneratorTaskExecutor = modelGeneratorTaskExecutor;
    }
}
