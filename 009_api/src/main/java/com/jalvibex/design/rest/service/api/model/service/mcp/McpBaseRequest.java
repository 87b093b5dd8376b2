package com.jalvibex.design.rest.service.api.model.service.mcp;

import java.util.Map;

/**
 * The MCP server to talk to and the HTTP headers to send to it.
 */
public class McpBaseRequest {

    protected String url;
    protected Map<String, String> headers;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
