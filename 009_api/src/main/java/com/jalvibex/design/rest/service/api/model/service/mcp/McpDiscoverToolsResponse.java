/*
 * Carries the tool list returned by discovery; with NON_NULL inclusion, Jackson leaves out the
 * tools field entirely when it is null instead of writing null.
 */
package com.jalvibex.design.rest.service.api.model.service.mcp;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class McpDiscoverToolsResponse {
    private List<McpToolInfoResponse> tools;

    public McpDiscoverToolsResponse(List<McpToolInfoResponse> tools) {
        this.tools = tools;
    }

    public List<McpToolInfoResponse> getTools() {
        return tools;
    }

    public void setTools(List<McpToolInfoResponse> tools) {
        this.tools = tools;
    }
}
