// Stand-in: the AI chat and model-generation part is not in this tree; this type holds only what
// RestAiAutoConfiguration and DesignAiRestConfiguration construct and call, and does no AI work.
package com.jalvibex.design.ai.rest.service.api.chat.palette;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.DesignEngineConfiguration;

/**
 * Node type information of the palettes for the AI chat, cached up to the given size.
 */
public class NodeTypeInfoManager {

    protected final DesignEngineConfiguration designEngineConfiguration;
    protected final ObjectMapper objectMapper;
    protected final int nodeTypeCacheSize;

    public NodeTypeInfoManager(DesignEngineConfiguration designEngineConfiguration, ObjectMapper objectMapper, int nodeTypeCacheSize) {
        this.designEngineConfiguration = designEngineConfiguration;
        this.objectMapper = objectMapper;
        this.nodeTypeCacheSize = nodeTypeCacheSize;
    }
}
