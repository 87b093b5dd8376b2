package com.customer.design.outside;

import static org.assertj.core.api.Assertions.assertThat;

import com.customer.stubs.mcp.McpToolServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.rest.service.api.management.WorkspaceCreateRequest;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.ModelCreateRequest;
import com.jalvibex.design.rest.service.api.model.ModelResourceService;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.palette.api.PaletteRepositoryService;

import java.util.Map;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.web.client.RestClient;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The MCP tools of a service model, discovered and invoked through the design REST API on the
 * MCP stand-in (stubs/mcp). The workspace, app and service model are made by the services their
 * REST handlers call after the licence check.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class McpToolsTest {

    static Tomcat mcpServer;

    @LocalServerPort
    int port;

    @Autowired
    @Qualifier("designServlet")
    ServletRegistrationBean<DispatcherServlet> designServlet;

    @Autowired
    UserDetailsService userDetailsService;

    @Autowired
    DesignManagementService managementService;

    @Autowired
    PaletteRepositoryService paletteRepositoryService;

    @Autowired
    ObjectMapper objectMapper;

    @BeforeAll
    static void startMcpServer() throws Exception {
        mcpServer = McpToolServer.start(0);
    }

    @AfterAll
    static void stopMcpServer() throws Exception {
        mcpServer.stop();
        mcpServer.destroy();
    }

    @Test
    void discoversAndInvokesTheToolsOfAServiceModel() throws Exception {
        String modelPath = "/workspaces/mcpWorkspace/apps/mcpApp/models/service/mcpTools";
        // the service model must exist (this first request also builds the REST servlet's context)
        assertThat(post(modelPath + "/mcp/discover-tools", Map.of()).path("exception").asText()).isEqualTo("Workspace with key mcpWorkspace not found");
        createServiceModel();
        String mcpUrl = "http://localhost:" + mcpServer.getConnector().getLocalPort() + McpToolServer.ENDPOINT;

        JsonNode tools = post(modelPath + "/mcp/discover-tools", Map.of("url", mcpUrl)).path("tools");
        assertThat(tools.findValuesAsText("name")).containsExactly("add", "a", "b", "uppercase", "text");
        assertThat(tools.get(0).path("inputParameters").get(0).path("type").asText()).isEqualTo("number");

        JsonNode result = post(modelPath + "/mcp/invoke-tool", Map.of("url", mcpUrl, "toolName", "add", "arguments", Map.of("a", 2, "b", 3.5)));
        assertThat(result.path("error").asBoolean()).isFalse();
        assertThat(result.path("content").get(0).path("text").asText()).isEqualTo("5.5");
        assertThat(result.path("structuredContent").path("sum").asDouble()).isEqualTo(5.5);

        JsonNode failed = post(modelPath + "/mcp/invoke-tool", Map.of("url", mcpUrl, "toolName", "add", "arguments", Map.of("a", "two")));
        assertThat(failed.path("error").asBoolean()).isTrue();
    }

    protected void createServiceModel() {
        // the REST beans live in the servlet's own context
        WebApplicationContext restContext = designServlet.getServlet().getWebApplicationContext();
        WorkspaceResourceService workspaceResourceService = restContext.getBean(WorkspaceResourceService.class);
        ModelResourceService modelResourceService = restContext.getBean(ModelResourceService.class);
        UserDetails admin = userDetailsService.loadUserByUsername("admin");
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(admin, null, admin.getAuthorities()));
        try {
            String tenantId = DesignSecurityUtils.getCurrentUserSecurityScope().getTenantId();
            // nothing makes the admin's tenant yet; the (licensed) tenant REST call would
            if (managementService.createTenantQuery().id(tenantId).singleResult() == null) {
                managementService.createTenantBuilder(tenantId).save();
            }
            WorkspaceCreateRequest workspaceRequest = new WorkspaceCreateRequest();
            workspaceRequest.setKey("mcpWorkspace");
            workspaceRequest.setName("MCP workspace");
            workspaceRequest.setAllowedPackageType(PackageType.app);
            Workspace workspace = workspaceResourceService.createWorkspace(workspaceRequest, tenantId);
            ModelCreateRequest appRequest = modelRequest(ModelType.app, "mcpApp");
            appRequest.setPaletteDefinitionCategory(paletteRepositoryService.getPaletteDefinitionCategories(tenantId).get(0));
            Model app = modelResourceService.createModel(workspace, appRequest);
            modelResourceService.createModel(app, modelRequest(ModelType.service, "mcpTools"));
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    protected static ModelCreateRequest modelRequest(ModelType type, String key) {
        ModelCreateRequest request = new ModelCreateRequest();
        request.setType(type);
        request.setKey(key);
        request.setName(key);
        return request;
    }

    protected JsonNode post(String path, Object request) throws Exception {
        String body = RestClient.create("http://localhost:" + port + "/design-api").post().uri(path)
                .headers(headers -> headers.setBasicAuth("admin", "test"))
                .contentType(MediaType.APPLICATION_JSON)
                .body(objectMapper.writeValueAsString(request))
                .exchange((httpRequest, response) -> new String(response.getBody().readAllBytes()));
        return objectMapper.readTree(body);
    }
}
