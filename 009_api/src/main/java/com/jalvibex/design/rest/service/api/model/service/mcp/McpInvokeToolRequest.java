/*
 * Extends the base server request with the name of the tool to call and a map of its arguments,
 * keyed by string with values of any type.
 */
package com.jalvibex.design.rest.service.api.model.service.mcp;

import java.util.Map;

public class McpInvokeToolRequest extends McpBaseRequest {

    protected String toolName;
    protected Map<String, Object> arguments;

    public String getToolName() {
        return toolName;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public void setArguments(Map<String, Object> arguments) {
        this.arguments = arguments;
    }
}
