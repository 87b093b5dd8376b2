package com.customer.design.workspaces;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.plugin.Plugin;
import com.jalvibex.design.engine.api.plugin.PluginService;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.rest.service.api.management.WorkspaceCreateRequest;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestClient;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Workspaces, their identity links and linked plugins, and plugin management through
 * the design REST API. The licensed writes (workspace create/update/delete, identity-link create,
 * plugin install, model create and save) go through the services their REST handlers call after the licence check.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WorkspaceJobsTest {

    static final String LICENCE_REFUSAL = "500 {\"message\":\"No Flowable license found\"";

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
    PluginService pluginService;

    @Autowired
    ModelService modelService;

    @Autowired
    ObjectMapper objectMapper;

    @Test
    void workspacesAreCreatedQueriedAndChanged() throws Exception {
        assertThat(call(HttpMethod.POST, "/workspaces", Map.of("key", "w1Refused", "allowedPackageType", "app"))).startsWith(LICENCE_REFUSAL);
        Workspace sales = workspace("w1Sales", "public", PackageType.app);
        Workspace shared = workspace("w1Shared", "private", PackageType.plugin);
        assertThatThrownBy(() -> workspace("w1Secret", "secret", PackageType.app)).isInstanceOf(FlowableIllegalArgumentException.class);
        assertThat(json(call(HttpMethod.GET, "/workspaces?searchText=w1&sort=name", null)).findValuesAsText("key")).containsExactly("w1Sales", "w1Shared");
        assertThat(json(call(HttpMethod.GET, "/workspaces?searchText=w1&allowedPackageType=plugin", null)).findValuesAsText("key")).containsExactly("w1Shared");

        asAdmin(() -> {
            restService().updateWorkspaceVisibility(sales, "private");
            managementService.updateWorkspaceAllowedPackageType(sales.getId(), PackageType.plugin);
            managementService.setSharedWorkspace(sales.getId(), shared.getId());
            return null;
        });
        JsonNode changed = json(call(HttpMethod.GET, "/workspaces/w1Sales", null));
        assertThat(changed.path("visibility").asText()).isEqualTo("private");
        assertThat(changed.path("allowedPackageType").asText()).isEqualTo("plugin");
        assertThat(changed.at("/sharedWorkspace/key").asText()).isEqualTo("w1Shared");
        assertThat(changed.path("permissions").toString()).contains("workspace.edit");
        // making it private makes the caller its owner
        assertThat(call(HttpMethod.GET, "/workspaces/w1Sales/identity-links", null)).isEqualTo("200 [{\"user\":\"admin\",\"group\":null,\"type\":\"owner\"}]");

        managementService.removeSharedWorkspace(sales.getId());
        managementService.deleteWorkspace(shared.getId());
        assertThat(json(call(HttpMethod.GET, "/workspaces/w1Sales", null)).path("sharedWorkspace").isNull()).isTrue();
        assertThat(call(HttpMethod.GET, "/workspaces/w1Shared", null)).startsWith("404 ");
    }

    @Test
    void identityLinksAreListedFetchedAndDeleted() throws Exception {
        Workspace workspace = workspace("w2Team", "private", PackageType.app);
        managementService.addUserAccessToWorkspace("bob", workspace.getTenantId(), "w2Team", "owner");
        managementService.addGroupAccessToWorkspace("designers", workspace.getTenantId(), "w2Team", "member");
        assertThat(call(HttpMethod.POST, "/workspaces/w2Team/identity-links", Map.of("user", "eve", "type", "owner"))).startsWith(LICENCE_REFUSAL);

        String links = "/workspaces/w2Team/identity-links";
        assertThat(json(call(HttpMethod.GET, links, null)).findValuesAsText("type")).containsExactlyInAnyOrder("owner", "owner", "member");
        assertThat(call(HttpMethod.GET, links + "/groups/designers/member", null)).isEqualTo("200 {\"user\":null,\"group\":\"designers\",\"type\":\"member\"}");
        assertThat(call(HttpMethod.GET, links + "/people/bob/owner", null)).startsWith("400 ");
        assertThat(call(HttpMethod.DELETE, links + "/users/bob/owner", null)).startsWith("204");
        assertThat(call(HttpMethod.DELETE, links + "/users/admin/owner", null)).contains("Cannot delete last owner").startsWith("400 ");
        assertThat(json(call(HttpMethod.GET, links, null)).findValuesAsText("type")).containsExactlyInAnyOrder("owner", "member");
    }

    @Test
    void linkedPluginsFollowTheLatestVersionOfTheirKey() throws Exception {
        workspace("w3Space", "public", PackageType.app);
        install("w3plugin", "1.2.0");
        String linked = "/workspaces/w3Space/linked-plugins";
        assertThat(json(call(HttpMethod.GET, "/workspaces/w3Space/available-plugins", null)).findValuesAsText("key")).contains("w3plugin");
        assertThat(call(HttpMethod.POST, linked, Map.of("pluginKey", "w3plugin"))).startsWith("201");
        assertThat(call(HttpMethod.POST, linked, Map.of("pluginKey", "w3plugin"))).startsWith("409 ");
        assertThat(call(HttpMethod.POST, linked, Map.of("pluginKey", "w3plugin", "pluginId", "x"))).startsWith("400 ");

        // a newer version (compared by number, 10 > 2) takes over the links made by key
        install("w3plugin", "1.10.0");
        assertThat(json(call(HttpMethod.GET, linked + "/w3plugin", null)).path("version").asText()).isEqualTo("1.10.0");
        assertThat(call(HttpMethod.GET, linked + "/w3plugin/download", null)).startsWith("200 PK");

        // the plugin's task is patched into the (fallback) work process palette of this workspace, and a process using it is listed
        Model app = modelService.createModelBuilder().key("w3App").type(ModelType.app).paletteDefinitionCategory("work").tenantId("default").workspaceKey("w3Space").create();
        Model process = modelService.createModelBuilder().key("w3Process").name("w3Process").type(ModelType.bpmn).tenantId("default").workspaceKey("w3Space").create();
        modelService.addModelRelation(app.getId(), process.getId());
        JsonNode palette = json(call(HttpMethod.GET, "/workspaces/w3Space/apps/w3App/models/bpmn/w3Process/palette", null));
        assertThat(palette.path("Palette-Id").asText()).isEqualTo("flowable-work-process-palette");
        assertThat(palette.path("paletteItems").findValuesAsText("id")).contains("greetTask");
        ObjectNode content = (ObjectNode) modelService.createModelQuery().id(process.getId()).includeContent().singleResult().getModelJsonNode();
        content.withArray("childShapes").add(objectMapper.readTree("{\"resourceId\":\"greet1\",\"stencil\":{\"id\":\"greetTask\"},"
                + "\"bounds\":{\"upperLeft\":{\"x\":200,\"y\":150},\"lowerRight\":{\"x\":300,\"y\":230}}}"));
        modelService.createModelUpdateBuilder().modelId(process.getId()).content(content.toString()).updateUserId("admin").update();
        assertThat(json(call(HttpMethod.GET, linked + "/w3plugin/model-usages", null)).findValuesAsText("key")).containsExactly("w3Process");
        assertThat(call(HttpMethod.DELETE, linked + "/w3plugin", null)).startsWith("204");
        assertThat(json(call(HttpMethod.GET, linked, null)).path("total").asInt()).isZero();
    }

    @Test
    void pluginsAreInstalledListedAndDeleted() throws Exception {
        LinkedMultiValueMap<String, Object> upload = new LinkedMultiValueMap<>();
        upload.add("file", new ByteArrayResource(pluginZip("p1plugin", "1.0.0", true)) {

            @Override
            public String getFilename() {
                return "p1plugin.zip";
            }
        });
        assertThat(call(HttpMethod.POST, "/plugin-management/plugins", upload)).startsWith(LICENCE_REFUSAL);
        Plugin first = install("p1plugin", "1.0.0");
        install("p1plugin", "1.2.0");
        assertThatThrownBy(() -> install("p1plugin", "1.0.0")).isInstanceOf(FlowableConflictException.class);
        assertThatThrownBy(() -> install(pluginZip("p1broken", "1", false))).isInstanceOf(FlowableIllegalArgumentException.class);

        String plugins = "/plugin-management/plugins";
        assertThat(json(call(HttpMethod.GET, plugins + "?searchText=p1plugin&latest=true", null)).findValuesAsText("version")).containsExactly("1.2.0");
        assertThat(json(call(HttpMethod.GET, plugins + "/" + first.getId() + "/versions", null)).findValuesAsText("version")).containsExactly("1.2.0", "1.0.0");
        JsonNode resources = json(call(HttpMethod.GET, plugins + "/" + first.getId() + "/resources", null)).path("data");
        assertThat(resources.findValuesAsText("name")).containsExactly("greet.pluginTask", "greetService.service", "p1plugin.plugin", "readme.txt");
        assertThat(resources.findValuesAsText("referenceType")).containsExactly("pluginTask", "service", "plugin", "null");
        assertThat(call(HttpMethod.GET, plugins + "/" + first.getId() + "/resources/readme.txt/download", null)).isEqualTo("200 p1plugin 1.0.0");
        assertThat(call(HttpMethod.GET, plugins + "/" + first.getId() + "/download", null)).startsWith("200 PK");

        assertThat(call(HttpMethod.DELETE, plugins + "/" + first.getId(), null)).startsWith("204");
        assertThat(call(HttpMethod.GET, plugins + "/" + first.getId(), null)).startsWith("404 ");
    }

    protected Workspace workspace(String key, String visibility, PackageType packageType) {
        WorkspaceCreateRequest request = new WorkspaceCreateRequest();
        request.setKey(key);
        request.setName(key);
        request.setVisibility(visibility);
        request.setAllowedPackageType(packageType);
        return asAdmin(() -> restService().createWorkspace(request, "default"));
    }

    protected Plugin install(String key, String version) throws IOException {
        return install(pluginZip(key, version, true));
    }

    protected Plugin install(byte[] zip) {
        return pluginService.createPluginInstaller().tenantId("default").install(new ZipInputStream(new ByteArrayInputStream(zip)));
    }

    /** A plugin file: the ".plugin" descriptor (left out when withDescriptor is false), a service task with its service, and a plain file. */
    protected static byte[] pluginZip(String key, String version, boolean withDescriptor) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (withDescriptor) {
                entry(zip, key + ".plugin", "{\"key\":\"" + key + "\",\"name\":\"" + key + "\",\"version\":\"" + version
                        + "\",\"releaseDate\":\"2026-01-15T10:00:00Z\",\"order\":5}");
            }
            entry(zip, "greet.pluginTask", "{\"type\":\"service\",\"key\":\"greetTask\",\"name\":\"Greet\",\"referenceKey\":\"greetService\","
                    + "\"operationKey\":\"hello\",\"exposedToModelTypes\":[\"bpmn\"]}");
            entry(zip, "greetService.service", "{\"key\":\"greetService\"}");
            entry(zip, "readme.txt", key + " " + version);
        }
        return bytes.toByteArray();
    }

    protected static void entry(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** The REST beans live in the servlet's own context, which the first request builds. */
    protected WorkspaceResourceService restService() {
        call(HttpMethod.GET, "/about-info", null);
        return designServlet.getServlet().getWebApplicationContext().getBean(WorkspaceResourceService.class);
    }

    protected <T> T asAdmin(Supplier<T> work) {
        UserDetails admin = userDetailsService.loadUserByUsername("admin");
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(admin, null, admin.getAuthorities()));
        try {
            return work.get();
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    protected JsonNode json(String response) throws IOException {
        return objectMapper.readTree(response.substring(4));
    }

    protected String call(HttpMethod method, String path, Object body) {
        RestClient.RequestBodySpec request = RestClient.create("http://localhost:" + port + "/design-api").method(method).uri(path)
                .headers(headers -> headers.setBasicAuth("admin", "test"));
        if (body instanceof LinkedMultiValueMap) {
            request.contentType(MediaType.MULTIPART_FORM_DATA).body(body);
        } else if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).body(objectMapper.valueToTree(body).toString());
        }
        return request.exchange((httpRequest, response) -> response.getStatusCode().value() + " "
                + new String(response.getBody().readAllBytes(), StandardCharsets.ISO_8859_1));
    }
}
