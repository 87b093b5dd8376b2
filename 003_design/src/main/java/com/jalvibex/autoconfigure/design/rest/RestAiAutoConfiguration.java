/*
 * Spring Boot auto-configuration for the AI design REST layer. It is active only when the marker
 * class is on the classpath and both ChatModel and DesignEngine beans exist. It builds a shared
 * ChatClient, then a model generation service that runs on its own bounded thread pool. It also
 * builds a chat service that picks a handler by model type from every ChatMessageHandler and
 * CodingChatMessageHandler bean. Every bean except the last two is conditional on a missing bean,
 * so an application bean of the same type, or the same name for the executor, replaces the
 * default.
 */
package com.jalvibex.autoconfigure.design.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.autoconfigure.design.DesignEngineAutoConfiguration;
import com.jalvibex.autoconfigure.design.frontend.FrontendDeploymentFeaturesProvider;
import com.jalvibex.autoconfigure.design.license.DesignLicenseAutoConfiguration;
import com.jalvibex.autoconfigure.design.properties.FlowableDesignAiChatProperties;
import com.jalvibex.autoconfigure.design.properties.FlowableDesignModelGeneratorProperties;
import com.jalvibex.autoconfigure.design.servlet.DesignAiRestConfiguration;
import com.jalvibex.design.ai.rest.service.api.DesignAiRestMarker;
import com.jalvibex.design.ai.rest.service.api.ModelGenerationAiService;
import com.jalvibex.design.ai.rest.service.api.ModelGenerationAiServiceImpl;
import com.jalvibex.design.ai.rest.service.api.chat.AiChatModelService;
import com.jalvibex.design.ai.rest.service.api.chat.AiChatPackageService;
import com.jalvibex.design.ai.rest.service.api.chat.ChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.CodingChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.action.ActionCodingChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.agent.AgentModelChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.bpmn.BpmnCodingChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.bpmn.BpmnModelChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.channel.ChannelModelChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.cmmn.CmmnCodingChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.cmmn.CmmnModelChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.dataobject.DataObjectModelChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.dictionary.DictionaryModelChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.dmn.DmnModelChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.event.EventModelChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.form.FormModelChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.page.PageModelChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.palette.NodeTypeInfoManager;
import com.jalvibex.design.ai.rest.service.api.chat.service.ServiceCodingChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.service.ServiceModelChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.tools.modelinfo.ModelInfoExtractorService;
import com.jalvibex.design.ai.rest.service.api.chat.tools.modelinfo.ModelInfoExtractorServiceImpl;
import com.jalvibex.design.engine.DesignEngine;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.license.LicenseCheckService;
import com.jalvibex.palette.api.PaletteRepositoryService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.task.TaskExecutionAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * ConditionalOnBean only sees beans registered so far, so this configuration must run after the
 * license, engine, task execution and chat model auto-configurations. afterName refers to the chat
 * model configurations by string, so their classes need not be on the classpath.
 */
@AutoConfiguration(
        after = {
                DesignLicenseAutoConfiguration.class,
                DesignEngineAutoConfiguration.class,
                TaskExecutionAutoConfiguration.class
        },
        afterName = {
                "com.jalvibex.platform.vendor.springai.openai.autoconfigure.OpenAiChatAutoConfiguration",
                "org.springframework.ai.model.azure.openai.autoconfigure.AzureOpenAiChatAutoConfiguration",
                "com.jalvibex.platform.vendor.springai.anthropic.autoconfigure.AnthropicChatAutoConfiguration",
        })
@ConditionalOnClass(DesignAiRestMarker.class)
@ConditionalOnBean({ChatModel.class, DesignEngine.class})
@EnableConfigurationProperties({
        FlowableDesignModelGeneratorProperties.class,
        FlowableDesignAiChatProperties.class
})
public class RestAiAutoConfiguration {

    // Builds one ChatClient from the injected builder; the model generation service and both chat
    // services below share it.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnClass(ChatClient.class)
    public ChatClient chatClient(ChatClient.Builder chatClientBuilder) {
        return chatClientBuilder.build();
    }

    // The qualifier selects the executor by bean name, so other TaskExecutor beans in the context
    // cannot be injected here by mistake. The model, management, palette repository and model
    // generation services are taken from the engine.
    @Bean
    @ConditionalOnMissingBean
    public ModelGenerationAiService modelGenerationAiService(ChatClient chatClient, ObjectMapper objectMapper,
            DesignEngine designEngine, TransactionTemplate transactionTemplate,
            @Qualifier("modelGeneratorTaskExecutor") TaskExecutor modelGeneratorTaskExecutor) {

        return new ModelGenerationAiServiceImpl(
                chatClient,
                objectMapper,
                designEngine.getModelService(),
                designEngine.getManagementService(),
                designEngine.getPaletteRepositoryService(),
                designEngine.getModelGenerationService(),
                transactionTemplate,
                modelGeneratorTaskExecutor
        );
    }

    // The condition checks the bean name, not the type. A general TaskExecutor from
    // TaskExecutionAutoConfiguration therefore does not suppress this pool, while any bean named
    // modelGeneratorTaskExecutor does.
    @Bean
    @ConditionalOnMissingBean(name = "modelGeneratorTaskExecutor")
    public TaskExecutor modelGeneratorTaskExecutor(FlowableDesignModelGeneratorProperties properties) {
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
        FlowableDesignModelGeneratorProperties.ThreadConfig threadConfig = properties.getThreadConfig();
        // Standard thread pool rules apply: threads above the core size start only once the queue
        // is full. With core 2, max 5 and queue 10, the first 2 tasks get threads and the next 10
        // wait in the queue. The next 3 start threads up to 5, and the 16th concurrent task goes
        // to the rejection handler.
        taskExecutor.setCorePoolSize(threadConfig.getCorePoolSize());
        taskExecutor.setMaxPoolSize(threadConfig.getMaxPoolSize());
        taskExecutor.setQueueCapacity(threadConfig.getQueueCapacity());

        // Core threads also expire after 60 idle seconds, so an unused pool can shrink to zero
        // threads.
        taskExecutor.setAllowCoreThreadTimeOut(true);
        taskExecutor.setKeepAliveSeconds(60);
        // On shutdown, the pool waits up to 30 seconds for running and queued tasks before context
        // close continues.
        taskExecutor.setAwaitTerminationSeconds(30);
        taskExecutor.setWaitForTasksToCompleteOnShutdown(true);

        taskExecutor.setThreadNamePrefix("flowable-ai-model-generator-");

        // When the pool and queue are full, the submitting thread runs the task itself
        taskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        return taskExecutor;
    }

    @Bean
    @ConditionalOnMissingBean
    public AiChatModelService aiChatModelService(ChatClient chatClient, ObjectMapper objectMapper,
            List<ChatMessageHandler> chatMessageHandlers, List<CodingChatMessageHandler> codingChatMessageHandlers,
            FlowableDesignAiChatProperties flowableDesignAiChatProperties) {
        // Collects each chat handler bean into a map keyed by its model type. If two handler beans
        // report the same model type, the merge function throws IllegalArgumentException and
        // startup fails. This can happen if an application adds a handler of another class for a
        // type already covered below.
        Map<ModelType, ChatMessageHandler> chatMessageHandlerMap = chatMessageHandlers.stream()
                .collect(Collectors.toMap(ChatMessageHandler::getModelType, Function.identity(), (existing, replacement) -> {
                    throw new IllegalArgumentException("Duplicate model type found: " + existing.getModelType());
                }));

        // The coding handlers get a separate map, so one model type can have both a chat handler
        // and a coding handler without clashing. The same duplicate rule applies within this map.
        Map<ModelType, CodingChatMessageHandler> codingChatMessageHandlerMap = codingChatMessageHandlers.stream()
                .collect(Collectors.toMap(CodingChatMessageHandler::getModelType, Function.identity(), (existing, replacement) -> {
                    throw new IllegalArgumentException("Duplicate model type found: " + existing.getModelType());
                }));
        // The same nrOfHistoricMessages setting is also passed to the package chat service, so
        // both use one history limit.
        return new AiChatModelService(chatClient, objectMapper, chatMessageHandlerMap, codingChatMessageHandlerMap,
                flowableDesignAiChatProperties.getNrOfHistoricMessages());
    }

    @Bean
    @ConditionalOnMissingBean
    public NodeTypeInfoManager nodeTypeInfoManager(DesignEngineConfiguration designEngineConfiguration,
            ObjectMapper objectMapper, FlowableDesignAiChatProperties designAiChatProperties) {
        // The node type cache size comes from the chat properties; the BPMN and CMMN handlers
        // share this one manager.
        return new NodeTypeInfoManager(designEngineConfiguration, objectMapper,
                designAiChatProperties.getNodeTypeCacheSize());
    }

    @Bean
    @ConditionalOnMissingBean
    public BpmnModelChatMessageHandler bpmnChatMessageHandler(ModelService modelService,
            PaletteRepositoryService paletteRepositoryService, ObjectMapper objectMapper,
            NodeTypeInfoManager nodeTypeInfoManager, FlowableDesignAiChatProperties flowableDesignAiChatProperties) {
        return new BpmnModelChatMessageHandler(modelService, paletteRepositoryService, objectMapper, nodeTypeInfoManager,
                flowableDesignAiChatProperties.getMaxNrOfToolInvocations(),
                flowableDesignAiChatProperties.getSystemMessageCacheSize());
    }

    @Bean
    @ConditionalOnMissingBean
    public BpmnCodingChatMessageHandler bpmnCodingChatMessageHandler(ModelService modelService, ObjectMapper objectMapper) {
        return new BpmnCodingChatMessageHandler(modelService, objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean
    public ServiceCodingChatMessageHandler serviceCodingChatMessageHandler(ModelService modelService,
            ObjectMapper objectMapper) {
        return new ServiceCodingChatMessageHandler(modelService, objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean
    public ActionCodingChatMessageHandler actionCodingChatMessageHandler(ModelService modelService,
            ObjectMapper objectMapper) {
        return new ActionCodingChatMessageHandler(modelService, objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean
    public CmmnModelChatMessageHandler cmmnChatMessageHandler(ModelService modelService,
            PaletteRepositoryService paletteRepositoryService, ObjectMapper objectMapper,
            NodeTypeInfoManager nodeTypeInfoManager, FlowableDesignAiChatProperties flowableDesignAiChatProperties) {
        return new CmmnModelChatMessageHandler(modelService, paletteRepositoryService, objectMapper, nodeTypeInfoManager,
                flowableDesignAiChatProperties.getMaxNrOfToolInvocations(),
                flowableDesignAiChatProperties.getSystemMessageCacheSize());
    }

    @Bean
    @ConditionalOnMissingBean()
    public CmmnCodingChatMessageHandler cmmnCodingChatMessageHandler(ModelService modelService, ObjectMapper objectMapper) {
        return new CmmnCodingChatMessageHandler(modelService, objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean
    public DmnModelChatMessageHandler dmnChatMessageHandler(ModelService modelService, ObjectMapper objectMapper) {
        return new DmnModelChatMessageHandler(modelService, objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean
    public FormModelChatMessageHandler formChatMessageHandler(ModelService modelService, ObjectMapper objectMapper) {
        return new FormModelChatMessageHandler(modelService, objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean
    public PageModelChatMessageHandler pageChatMessageHandler(ModelService modelService, ObjectMapper objectMapper) {
        return new PageModelChatMessageHandler(modelService, objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean
    public ServiceModelChatMessageHandler serviceChatMessageHandler(ModelService modelService, ObjectMapper objectMapper) {
        return new ServiceModelChatMessageHandler(modelService, objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean
    public AgentModelChatMessageHandler agentChatMessageHandler(ModelService modelService, ObjectMapper objectMapper) {
        return new AgentModelChatMessageHandler(modelService, objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean
    public ChannelModelChatMessageHandler channelChatMessageHandler(ModelService modelService, ObjectMapper objectMapper) {
        return new ChannelModelChatMessageHandler(modelService, objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean
    public DataObjectModelChatMessageHandler dataObjectModelChatMessageHandler(ModelService modelService,
            ObjectMapper objectMapper) {
        return new DataObjectModelChatMessageHandler(modelService, objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean
    public DictionaryModelChatMessageHandler dictionaryModelChatMessageHandler(ModelService modelService,
            ObjectMapper objectMapper) {
        return new DictionaryModelChatMessageHandler(modelService, objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean
    public EventModelChatMessageHandler eventChatMessageHandler(ModelService modelService, ObjectMapper objectMapper) {
        return new EventModelChatMessageHandler(modelService, objectMapper);
    }

    @Bean
    @ConditionalOnMissingBean
    public AiChatPackageService aiChatPackageService(ChatClient chatClient, ObjectMapper objectMapper,
            ModelService modelService, ModelInfoExtractorService modelInfoExtractorService,
            FlowableDesignAiChatProperties flowableDesignAiChatProperties) {
        return new AiChatPackageService(chatClient, modelService, modelInfoExtractorService, objectMapper,
                flowableDesignAiChatProperties.getNrOfHistoricMessages());
    }

    @Bean
    @ConditionalOnMissingBean
    public ModelInfoExtractorService modelInfoExtractorService(PaletteRepositoryService paletteRepositoryService) {
        return new ModelInfoExtractorServiceImpl(paletteRepositoryService);
    }

    @Bean
    public FrontendDeploymentFeaturesProvider aiFrontendFeaturesProvider(LicenseCheckService licenseCheckService) {
        return () -> Collections.singletonMap("ai", licenseCheckService.isValid(DesignFlowableProduct.AI_CONNECTOR));
    }

    @Bean
    DesignRestConfigurationProvider designAiRestConfigurationProvider() {
        return () -> DesignAiRestConfiguration.class;
    }
}
