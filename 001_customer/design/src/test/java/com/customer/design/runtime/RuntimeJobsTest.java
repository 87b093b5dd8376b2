package com.customer.design.runtime;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.customer.runtimehost.RuntimeHost;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.abbyy.ModelingAbbyyService;
import com.jalvibex.design.rest.service.api.management.WorkspaceCreateRequest;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.ModelCreateRequest;
import com.jalvibex.design.rest.service.api.model.ModelResourceService;
import com.jalvibex.palette.api.PaletteRepositoryService;

import org.apache.catalina.startup.Tomcat;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.http.common.api.HttpHeaders;
import org.flowable.http.common.api.HttpRequest;
import org.flowable.http.common.api.HttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.RestClient;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The design program's calls to the runtime platform,
 * answered by the stand-in (stubs/runtime-host). Licensed REST calls refuse; their jobs are tried
 * on the code behind the licence check (the engine's publisher and delete builder, its remote HTTP
 * client and the runtime URLs). The workspace, apps and models are made by the services their
 * (licensed) REST handlers call.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RuntimeJobsTest {

    static final String APP = "/workspaces/runtimeWorkspace/apps/runtimeApp";

    static Tomcat runtimeHost;
    static Model app;
    static Model publishedApp;
    static Model draftApp;

    @LocalServerPort
    int port;

    @Autowired
    @Qualifier("designServlet")
    ServletRegistrationBean<DispatcherServlet> designServlet;

    @Autowired
    UserDetailsService userDetailsService;

    @Autowired
    ModelService modelService;

    @Autowired
    DesignEngineConfiguration configuration;

    @Autowired
    PaletteRepositoryService paletteRepositoryService;

    @Autowired
    ObjectMapper objectMapper;

    @DynamicPropertySource
    static void runtimeHostUrls(DynamicPropertyRegistry registry) throws Exception {
        runtimeHost = RuntimeHost.start(0);
        String url = "http://localhost:" + runtimeHost.getConnector().getLocalPort() + "/flowable-work";
        registry.add("flowable.design.remote.idm-url", () -> url);
        registry.add("flowable.design.deployment-api-url", () -> url + "/app-api");
        registry.add("flowable.design.undeployment-api-url", () -> url + "/platform-api/app-deployments");
    }

    @AfterAll
    static void stopRuntimeHost() throws Exception {
        runtimeHost.stop();
        runtimeHost.destroy();
    }

    @BeforeEach
    void signInAndCreateApps() {
        UserDetails admin = userDetailsService.loadUserByUsername("admin");
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(admin, null, admin.getAuthorities()));
        if (app != null) {
            return;
        }
        call(HttpMethod.GET, "/about-info", null); // builds the REST servlet's context
        WebApplicationContext restContext = designServlet.getServlet().getWebApplicationContext();
        ModelResourceService models = restContext.getBean(ModelResourceService.class);
        WorkspaceCreateRequest workspaceRequest = new WorkspaceCreateRequest();
        workspaceRequest.setKey("runtimeWorkspace");
        workspaceRequest.setName("Runtime workspace");
        workspaceRequest.setAllowedPackageType(PackageType.app);
        Workspace workspace = restContext.getBean(WorkspaceResourceService.class).createWorkspace(workspaceRequest, "default");
        String category = paletteRepositoryService.getPaletteDefinitionCategories("default").get(0);
        app = models.createModel(workspace, modelRequest(ModelType.app, "runtimeApp", category));
        publishedApp = models.createModel(workspace, modelRequest(ModelType.app, "runtimePublishedApp", category));
        draftApp = models.createModel(workspace, modelRequest(ModelType.app, "runtimeDraftApp", category));
        models.createModel(app, modelRequest(ModelType.query, "runtimeQuery", null));
        models.createModel(app, modelRequest(ModelType.agent, "runtimeAgent", null));
        models.createModel(publishedApp, modelRequest(ModelType.bpmn, "runtimeProcess", null));
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void publishesAppsAndUndeploysThemOnDelete() {
        String published = "/workspaces/runtimeWorkspace/apps/runtimePublishedApp";
        assertThat(call(HttpMethod.POST, published + "/publish", "{}")).startsWith("500").contains("No Flowable license found");
        assertThat(call(HttpMethod.DELETE, published, "{\"undeployApp\":true}")).startsWith("500").contains("No Flowable license found");

        modelService.createAppPublisher().appId(publishedApp.getId()).publish();
        modelService.createAppPublisher().appId(publishedApp.getId()).newRevisionKey("v2").publish();
        modelService.createAppPublisher().appId(app.getId()).publish();
        String latest = configuration.getDeploymentServers().get("_default").getDeploymentApiUrl() + "/app-repository/app-definitions?latest=true";
        assertThat(remote("GET", latest, null).path("data").findValuesAsText("name")).containsExactly("runtimePublishedApp-v2", "runtimeApp");
        assertThatThrownBy(() -> modelService.createAppPublisher().appId(app.getId()).deploymentConfiguration("staging").publish())
                .hasMessage("No deployment server has been configured for key staging");

        modelService.createModelDeleteBuilder().modelId(publishedApp.getId()).deleteChildModels().undeployApp().delete();
        assertThat(remote("GET", latest.replace("latest=true", "key=runtimePublishedApp"), null).path("total").asInt()).isZero();
        assertThat(modelService.createModelQuery().key("runtimePublishedApp").singleResult()).isNull();
        assertThatThrownBy(() -> modelService.createModelDeleteBuilder().modelId(draftApp.getId()).undeployApp().delete())
                .hasMessageStartingWith("Could not determine app deployment id for app definition runtimeDraftApp");
    }

    @Test
    void looksUpModelingUsersAndGroupsInTheRuntimeIdm() throws Exception {
        JsonNode users = json(call(HttpMethod.GET, APP + "/modeling-users", null));
        assertThat(users.path("data").findValuesAsText("displayName")).containsExactly("Admin", "Anna Berg", "Jonas Keller", "Mia Sato");
        assertThat(call(HttpMethod.GET, APP + "/modeling-users?searchText=Anna Berg", null)).contains("\"id\":\"anna.berg\"");
        assertThat(call(HttpMethod.GET, APP + "/modeling-groups/claims", null)).isEqualTo("200 {\"id\":\"claims\",\"displayName\":\"Claims team\"}");
        assertThat(call(HttpMethod.GET, APP + "/modeling-users/nobody", null)).startsWith("404").contains("User not found");
    }

    @Test
    void testsQueryServiceAndAgentModelsOnTheRuntime() {
        String search = "{\"sourceIndex\":\"tasks\",\"queryParams\":{\"assignee\":\"mia.sato\"}}";
        assertThat(call(HttpMethod.POST, APP + "/models/query/runtimeQuery/test", search)).startsWith("500").contains("No Flowable license found");
        assertThat(call(HttpMethod.POST, APP + "/models/query/noQuery/test", search)).startsWith("404");
        assertThat(call(HttpMethod.POST, APP + "/invoke-service", "{}")).startsWith("500").contains("No Flowable license found");
        assertThat(call(HttpMethod.POST, APP + "/models/agent/runtimeAgent/invoke", "{}")).startsWith("500").contains("No Flowable license found");
        assertThat(call(HttpMethod.POST, APP + "/models/agent/runtimeQuery/invoke", "{}")).startsWith("404");

        JsonNode tasks = remote("POST", configuration.getRemoteWorkProperties().determineBasePlatformUrl() + "search/query-tasks", search);
        assertThat(tasks.path("data").findValuesAsText("name")).containsExactly("Sign contract");
        JsonNode service = remote("POST", configuration.getRemoteWorkProperties().determineBaseServiceRegistryUrl() + "invoke-service",
                "{\"serviceModelKey\":\"crm\",\"operationKey\":\"find\",\"input\":{\"id\":\"C-7\"}}");
        assertThat(service.toString()).isEqualTo("{\"serviceModelKey\":\"crm\",\"operationKey\":\"find\",\"output\":{\"id\":\"C-7\"}}");
        JsonNode agent = remote("POST", configuration.getRemoteWorkProperties().determineBaseAgentUrl() + "invoke-agent",
                "{\"agentModelKey\":\"runtimeAgent\",\"operationKey\":\"sum\",\"input\":{\"a\":1}}");
        assertThat(agent.path("plainTextInvocationResult").asText()).isEqualTo("Agent runtimeAgent sum received {\"a\":1}");
    }

    @Test
    void looksUpAbbyySkillsAndPowerAutomateFlows() {
        assertThat(call(HttpMethod.GET, APP + "/abbyy/skills", null)).startsWith("500").contains("No Flowable license found");
        assertThat(call(HttpMethod.GET, APP + "/power-automate/flows", null)).startsWith("500").contains("No Flowable license found");
        String platform = configuration.getRemoteWorkProperties().determineBasePlatformUrl();

        var abbyy = new ModelingAbbyyService(configuration, null) {
            JsonNode skill(String id) {
                HttpResponse response = configuration.getRemoteFlowableHttpClient().prepareRequest(request("GET", platform + "abbyy/skills/" + id, null)).call();
                validateResponse(response);
                ObjectNode skill = (ObjectNode) remote(response);
                flattenSkillFields(skill, objectMapper);
                return skill;
            }
        };
        assertThat(abbyy.skill("invoice-skill").path("fields").findValuesAsText("name")).containsExactly("InvoiceNumber", "Vendor.Name", "Vendor.VatId", "Vendor", "Total");
        assertThatThrownBy(() -> abbyy.skill("no-skill")).isInstanceOf(FlowableException.class).hasMessageContaining("No abbyy-skills entry with id no-skill");
        assertThat(remote("GET", platform + "power-automate/flows?searchText=ERP%20client", null).path("data").findValuesAsText("id")).containsExactly("flow-erp");
        assertThat(remote("GET", platform + "power-automate/flows/flow-archive", null).path("name").asText()).isEqualTo("Archive invoices");
    }

    @Test
    void followsTheCurrentUsersTutorials() {
        assertThat(call(HttpMethod.GET, "/current-user/tutorials", null)).startsWith("500").contains("No Flowable license found");
        assertThat(call(HttpMethod.POST, "/current-user/tutorials/first-app", null)).startsWith("500").contains("No Flowable license found");

        String tutorials = configuration.getRemoteWorkProperties().determineBaseTutorialUrl() + "tenants/default/users/admin/tutorials";
        assertThat(remote("POST", tutorials + "/first-app", null).path("status").asText()).isEqualTo("started");
        remote("POST", tutorials + "/first-app/rules/create-app", "{\"completed\":true}");
        assertThat(remote("GET", tutorials + "/first-app/rules", null).path("data").findValuesAsText("completed")).containsExactly("true", "false");
        assertThat(remote("GET", tutorials + "?null", null).path("data").findValuesAsText("status")).containsExactly("started", "notStarted");
    }

    protected static ModelCreateRequest modelRequest(ModelType type, String key, String paletteCategory) {
        ModelCreateRequest request = new ModelCreateRequest();
        request.setType(type);
        request.setKey(key);
        request.setName(key);
        request.setPaletteDefinitionCategory(paletteCategory);
        request.setPaletteDefinitionKey(type == ModelType.agent ? "flowable-work-agent-palette" : type == ModelType.bpmn ? "flowable-core-process-palette" : null);
        return request;
    }

    /**
     * The design program's own remote call, as its services make it after the licence check.
     */
    protected JsonNode remote(String method, String url, String body) {
        return remote(configuration.getRemoteFlowableHttpClient().prepareRequest(request(method, url, body)).call());
    }

    protected JsonNode remote(HttpResponse response) {
        try {
            assertThat(response.getStatusCode()).isBetween(200, 201);
            return objectMapper.readTree(response.getBody());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static HttpRequest request(String method, String url, String body) {
        HttpRequest request = new HttpRequest();
        request.setMethod(method);
        request.setUrl(url);
        if (body != null) {
            request.setHttpHeaders(HttpHeaders.parseFromString("Content-Type: application/json"));
            request.setBody(body);
        }
        return request;
    }

    protected JsonNode json(String statusAndBody) throws Exception {
        assertThat(statusAndBody).startsWith("200 ");
        return objectMapper.readTree(statusAndBody.substring(4));
    }

    protected String call(HttpMethod method, String path, String body) {
        RestClient.RequestBodySpec request = RestClient.create("http://localhost:" + port + "/design-api").method(method).uri(path)
                .headers(headers -> headers.setBasicAuth("admin", "test"));
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).body(body);
        }
        return request.exchange((httpRequest, response) -> response.getStatusCode().value() + " " + new String(response.getBody().readAllBytes()));
    }
}
