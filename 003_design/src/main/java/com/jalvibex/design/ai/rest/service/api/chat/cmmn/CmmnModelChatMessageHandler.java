// Stand-in: the AI chat and model-generation part is not in this tree; this type holds only what
// RestAiAutoConfiguration and DesignAiRestConfiguration construct and call, and does no AI work.
package com.jalvibex.design.ai.rest.service.api.chat.cmmn;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.ai.rest.service.api.chat.ChatMessageHandler;
import com.jalvibex.design.ai.rest.service.api.chat.palette.NodeTypeInfoManager;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.palette.api.PaletteRepositoryService;

/**
 * AI chat handler for case models; it looks node types up in the palette.
 */
public class CmmnModelChatMessageHandler implements ChatMessageHandler {

    protected final ModelService modelService;
    protected final PaletteRepositoryService paletteRepositoryService;
    protected final ObjectMapper objectMapper;
    protected final NodeTypeInfoManager nodeTypeInfoManager;
    protected final int maxNrOfToolInvocations;
    protected final int systemMessageCacheSize;

    public CmmnModelChatMessageHandler(ModelService modelService, PaletteRepositoryService paletteRepositoryService, ObjectMapper objectMapper, NodeTypeInfoManager nodeTypeInfoManager, int maxNrOfToolInvocations, int systemMessageCacheSize) {
        this.modelService = modelService;
        this.paletteRepositoryService = paletteRepositoryService;
        this.objectMapper = objectMapper;
        this.nodeTypeInfoManager = nodeTypeInfoManager;
        this.maxNrOfToolInvocations = maxNrOfToolInvocations;
        this.systemMessageCacheSize = systemMessageCacheSize;
    }

    @Override
    public ModelType getModelType() {
        return ModelType.cmmn;
    }
}
