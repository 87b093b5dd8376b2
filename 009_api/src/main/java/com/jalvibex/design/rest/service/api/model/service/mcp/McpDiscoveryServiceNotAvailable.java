/*
 * Refuses every MCP operation: both methods throw the same FlowableForbiddenException from
 * mcpSdkNotAvailable, whose message tells the operator to add the MCP SDK dependency.
 */
package com.jalvibex.design.rest.service.api.model.service.mcp;

import org.flowable.common.engine.api.FlowableForbiddenException;

public class McpDiscoveryServiceNotAvailable implements McpDiscoveryService {

    @Override
    public McpDiscoverToolsResponse discoverTools(McpDiscoverToolsRequest request) {
        throw mcpSdkNotAvailable();
    }

    @Override
    public McpInvokeToolResponse invokeTool(McpInvokeToolRequest request) {
        throw mcpSdkNotAvailable();
    }

    /**
     * Returns rather than throws, so each caller writes the throw itself and a subclass can
     * override the exception.
     */
    protected FlowableForbiddenException mcpSdkNotAvailable() {
        return new FlowableForbiddenException("MCP SDK is not available on the classpath. Add the MCP SDK dependency to use MCP features.");
    }
}
