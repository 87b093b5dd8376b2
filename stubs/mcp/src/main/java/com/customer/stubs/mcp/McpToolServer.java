/*
 * Offers only the two tools add and uppercase, each answered from the call's arguments alone with
 * no state kept between calls, and announces the tools capability alone, so a client finds no
 * resources or prompts here whatever the server it stands in for provides.
 */
package com.customer.stubs.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.jackson.JacksonMcpJsonMapper;
import io.modelcontextprotocol.json.schema.jackson.DefaultJsonSchemaValidator;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Function;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Stands in for an MCP server whose tools a service model uses: the design program discovers and
 * invokes them (McpSdkDiscoveryService, Streamable HTTP transport, POST /.../mcp/discover-tools and
 * /.../mcp/invoke-tool). Built on the MCP Java SDK, served by an embedded Tomcat at
 * http://localhost:{port}/mcp. Tools: "add" (a + b) and "uppercase" (text). Port: -Dmcp.port
 * (default 8096; 0 picks a free one).
 */
public class McpToolServer {

    public static final String ENDPOINT = "/mcp";

    public static Tomcat start(int port) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        McpJsonMapper jsonMapper = new JacksonMcpJsonMapper(objectMapper);
        HttpServletStreamableServerTransportProvider transport = HttpServletStreamableServerTransportProvider.builder()
                .jsonMapper(jsonMapper)
                .mcpEndpoint(ENDPOINT)
                .build();

        McpServer.sync(transport)
                .serverInfo("customer-tools", "1.0.0")
                .jsonMapper(jsonMapper)
                .jsonSchemaValidator(new DefaultJsonSchemaValidator(objectMapper))
                .capabilities(McpSchema.ServerCapabilities.builder().tools(true).build())
                .tools(tool(McpSchema.Tool.builder().name("add").description("Adds two numbers")
                                .inputSchema(jsonMapper, "{\"type\":\"object\",\"properties\":{"
                                        + "\"a\":{\"type\":\"number\",\"description\":\"First addend\"},"
                                        + "\"b\":{\"type\":\"number\",\"description\":\"Second addend\"}},\"required\":[\"a\",\"b\"]}"),
                                McpToolServer::add),
                        tool(McpSchema.Tool.builder().name("uppercase").description("Turns a text into upper case")
                                .inputSchema(jsonMapper, "{\"type\":\"object\",\"properties\":{"
                                        + "\"text\":{\"type\":\"string\",\"description\":\"The text\"}},\"required\":[\"text\"]}"),
                                McpToolServer::uppercase))
                .build();

        Tomcat tomcat = new Tomcat();
        File baseDir = Files.createTempDirectory("mcp-stand-in").toFile();
        baseDir.deleteOnExit();
        tomcat.setBaseDir(baseDir.getAbsolutePath());
        tomcat.setPort(port);
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "mcp", transport).setAsyncSupported(true);
        context.addServletMappingDecoded(ENDPOINT, "mcp");
        tomcat.getConnector();
        tomcat.start();
        return tomcat;
    }

    protected static SyncToolSpecification tool(McpSchema.Tool.Builder tool, Function<Map<String, Object>, CallToolResult> handler) {
        return SyncToolSpecification.builder()
                .tool(tool.build())
                .callHandler((exchange, request) -> handler.apply(request.arguments() != null ? request.arguments() : Map.of()))
                .build();
    }

    protected static CallToolResult add(Map<String, Object> arguments) {
        if (!(arguments.get("a") instanceof Number a) || !(arguments.get("b") instanceof Number b)) {
            return CallToolResult.builder().isError(true).addTextContent("a and b must be numbers").build();
        }
        String sum = new BigDecimal(a.toString()).add(new BigDecimal(b.toString())).stripTrailingZeros().toPlainString();
        return CallToolResult.builder().addTextContent(sum).structuredContent(Map.of("sum", new BigDecimal(sum))).build();
    }

    protected static CallToolResult uppercase(Map<String, Object> arguments) {
        if (!(arguments.get("text") instanceof String text)) {
            return CallToolResult.builder().isError(true).addTextContent("text must be a string").build();
        }
        return CallToolResult.builder().addTextContent(text.toUpperCase()).build();
    }

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = start(Integer.getInteger("mcp.port", 8096));
        System.out.println("MCP server on http://localhost:" + tomcat.getConnector().getLocalPort() + ENDPOINT);
        tomcat.getServer().await();
    }
}
