/*
 * Talks to a remote MCP server over streamable HTTP to list its tools or call one, turning SDK
 * result types into this API's response models. Both public operations first check the enabled
 * flag, then build a new synchronous client from the request's URL and headers through
 * createClient, use it for one call, and close it in try-with-resources, so no client outlives one
 * request. The Jackson-based mapper and schema validator made in the constructor are the only
 * shared state and are reused by every client built.
 */
package com.jalvibex.design.rest.service.api.model.service.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.jackson.JacksonMcpJsonMapper;
import io.modelcontextprotocol.json.schema.JsonSchemaValidator;
import io.modelcontextprotocol.json.schema.jackson.DefaultJsonSchemaValidator;
import io.modelcontextprotocol.spec.McpSchema;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;

public class McpSdkDiscoveryService implements McpDiscoveryService {

    protected final ObjectMapper objectMapper;
    protected final McpJsonMapper mcpJsonMapper;
    protected final JsonSchemaValidator mcpJsonSchemaValidator;

    /**
     * Checked at the start of each public operation; when false, nothing is contacted and a
     * forbidden exception is thrown.
     */
    protected final boolean discoveryEnabled;

    /**
     * Both MCP helpers wrap the same ObjectMapper, so every client serializes JSON and validates
     * tool schemas with one Jackson configuration.
     */
    public McpSdkDiscoveryService(ObjectMapper objectMapper, boolean discoveryEnabled) {
        this.objectMapper = objectMapper;
        this.mcpJsonMapper = new JacksonMcpJsonMapper(objectMapper);
        this.mcpJsonSchemaValidator = new DefaultJsonSchemaValidator(objectMapper);

        this.discoveryEnabled = discoveryEnabled;
    }

    @Override
    public McpDiscoverToolsResponse discoverTools(McpDiscoverToolsRequest request) {
        validateMcpDiscoveryEnabled();

        // The client is closed when the block exits, also when listTools throws.
        try (McpSyncClient client = createClient(request)) {
            McpSchema.ListToolsResult result = client.listTools();

            List<McpToolInfoResponse> tools = new ArrayList<>();
            // A null tool list from the server gives an empty, not null, tools list in the
            // response.
            if (result.tools() != null) {
                for (McpSchema.Tool tool : result.tools()) {
                    tools.add(toToolInfoResponse(tool));
                }
            }
            return new McpDiscoverToolsResponse(tools);
        }
    }

    @Override
    public McpInvokeToolResponse invokeTool(McpInvokeToolRequest request) {
        validateMcpDiscoveryEnabled();

        // Checked before createClient, so a blank tool name is rejected without opening any
        // connection; a blank URL is reported only after this check.
        if (StringUtils.isBlank(request.getToolName())) {
            throw new FlowableIllegalArgumentException("MCP tool name is required");
        }

        try (McpSyncClient client = createClient(request)) {
            // Null arguments become an empty map so the call request carries an argument object.
            Map<String, Object> arguments = request.getArguments() != null ? request.getArguments() : Collections.emptyMap();

            McpSchema.CallToolResult callToolResult = client.callTool(new McpSchema.CallToolRequest(request.getToolName(), arguments));
            return convertCallToolResult(callToolResult);
        }
    }

    protected void validateMcpDiscoveryEnabled() {
        if (!discoveryEnabled) {
            throw new FlowableForbiddenException("MCP discovery is not enabled.");
        }
    }

    protected McpSyncClient createClient(McpBaseRequest request) {
        String url = request.getUrl();
        if (StringUtils.isBlank(url)) {
            throw new FlowableIllegalArgumentException("MCP server URL is required");
        }

        URI uri;
        try {
            // URI.create throws IllegalArgumentException on malformed syntax, which is rethrown as
            // the Flowable argument exception with the URL in the message.
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new FlowableIllegalArgumentException("Invalid MCP server URL: " + url, e);
        }

        // The transport takes the server base URL and the endpoint path separately
        String baseUrl = uri.getScheme() + "://" + uri.getAuthority();
        String endpoint = uri.getPath();
        if (endpoint == null || endpoint.isEmpty()) {
            endpoint = "/";
        }
        if (uri.getRawQuery() != null) {
            endpoint = endpoint + "?" + uri.getRawQuery();
        }

        var transportBuilder = HttpClientStreamableHttpTransport.builder(baseUrl)
                .endpoint(endpoint)
                .jsonMapper(mcpJsonMapper);

        Map<String, String> headers = request.getHeaders();
        // The customizer adds every header to each HTTP request the transport sends; with no
        // headers, none is installed.
        if (headers != null && !headers.isEmpty()) {
            transportBuilder.httpRequestCustomizer((httpRequestBuilder, method, requestEndpoint, body, context) ->
                    headers.forEach(httpRequestBuilder::header));
        }

        var transport = transportBuilder.build();

        return McpClient.sync(transport)
                .jsonSchemaValidator(mcpJsonSchemaValidator)
                .build();
    }

    @SuppressWarnings("unchecked")
    protected McpToolInfoResponse toToolInfoResponse(McpSchema.Tool tool) {
        McpToolInfoResponse response = new McpToolInfoResponse();
        response.setName(tool.name());
        response.setTitle(tool.title());
        response.setDescription(tool.description());

        List<McpToolInfoResponse.Parameter> inputParameters = new ArrayList<>();
        McpSchema.JsonSchema inputSchema = tool.inputSchema();
        if (inputSchema != null) {
            Map<String, Object> properties = inputSchema.properties();
            List<String> requiredList = inputSchema.required();
            // A set makes each required lookup constant time; a missing required list marks every
            // parameter optional.
            Set<String> requiredSet = requiredList != null ? new HashSet<>(requiredList) : Collections.emptySet();

            if (properties != null) {
                for (Map.Entry<String, Object> entry : properties.entrySet()) {
                    String paramName = entry.getKey();
                    // Defaults are type string and no description, kept when the property schema
                    // is not a map or its values are not strings; for example type
                    // ["string","null"] stays string, while type integer is taken as is.
                    String paramType = "string";
                    String paramDescription = null;

                    if (entry.getValue() instanceof Map<?, ?>) {
                        Map<String, Object> schema = (Map<String, Object>) entry.getValue();
                        if (schema.get("type") instanceof String typeValue) {
                            paramType = typeValue;
                        }
                        if (schema.get("description") instanceof String descriptionValue) {
                            paramDescription = descriptionValue;
                        }
                    }

                    inputParameters.add(new McpToolInfoResponse.Parameter(
                            paramName,
                            paramType,
                            requiredSet.contains(paramName),
                            paramDescription
                    ));
                }
            }
        }

        // A tool with no properties leaves inputParameters unset instead of setting an empty list.
        if (!inputParameters.isEmpty()) {
            response.setInputParameters(inputParameters);
        }

        return response;
    }

    protected McpInvokeToolResponse convertCallToolResult(McpSchema.CallToolResult callToolResult) {
        McpInvokeToolResponse response = new McpInvokeToolResponse();
        // A null isError counts as false.
        response.setError(Boolean.TRUE.equals(callToolResult.isError()));

        List<McpInvokeToolResponse.Content> contentItems = new ArrayList<>();
        if (callToolResult.content() != null) {
            for (io.modelcontextprotocol.spec.McpSchema.Content content : callToolResult.content()) {
                // Only text content is kept; any other content kind is skipped.
                if (content instanceof McpSchema.TextContent textContent) {
                    contentItems.add(new McpInvokeToolResponse.Content("text", textContent.text()));
                }
            }
        }
        // If no text items remain, content stays unset.
        if (!contentItems.isEmpty()) {
            response.setContent(contentItems);
        }

        // Structured content is copied as given, null included.
        response.setStructuredContent(callToolResult.structuredContent());

        return response;
    }
}
