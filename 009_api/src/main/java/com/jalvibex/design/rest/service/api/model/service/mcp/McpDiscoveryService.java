/*
 * Lists and calls MCP server tools; shown implementations are an SDK client and a refusing class.
 */
package com.jalvibex.design.rest.service.api.model.service.mcp;

public interface McpDiscoveryService {

    McpDiscoverToolsResponse discoverTools(McpDiscoverToolsRequest request);

    McpInvokeToolResponse invokeTool(McpInvokeToolRequest request);
}
