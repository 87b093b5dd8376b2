/*
 * Integration tests that run the whole design application on a random port and drive the design
 * REST API over HTTP through call(), which folds the status code and body into one string that
 * json() parses. Writes that the HTTP handlers refuse without a licence are done through the same
 * services, called straight from the test: workspace() uses the REST service bean as admin, and
 * install() feeds an in-memory zip from pluginZip() to the plugin installer. asAdmin() puts admin
 * in the security context only for the wrapped work. Each test uses its own workspace and plugin
 * keys.
 */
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

    /**
     * call() results start with the status code and a space, so this prefix matches a 500 whose
     * JSON body opens with this message; the rest of the body is left to startsWith.
     */
    static final String LICENCE_REFUSAL = "500 {\"message\":\"No Flowable license found\"";

    /**
     * The random port of the embedded server, used by call() to build the base URL.
     */
    @LocalServerPort
    int port;

    /**
     * Its DispatcherServlet owns the web context that holds the REST beans, which restService()
     * reads.
     */
    @Autowired
    @Qualifier("designServlet")
    ServletRegistrationBean<DispatcherServlet> designServlet;

    /**
     * Loads the "admin" user whose authorities asAdmin() places in the security context.
     */
    @Autowired
    UserDetailsService userDetailsService;

    @Autowired
    DesignManagementService managementService;

    @Autowired
    PluginService pluginService;

    @Autowired
    ModelService modelService;

    /**
     * Serialises request bodies in call(), parses responses in json(), and reads the shape JSON
     * added to the process model.
     */
    @Autowired
    ObjectMapper objectMapper;

    @Test
    void workspacesAreCreatedQueriedAndChanged() throws Exception {
        // The HTTP create is refused, so "salesRefused" never exists and the search below finds
        // only the two workspaces made through the service.
        assertThat(call(HttpMethod.POST, "/workspaces", Map.of("key", "salesRefused", "allowedPackageType", "app"))).startsWith(LICENCE_REFUSAL);
        Workspace sales = workspace("sales", "public", PackageType.app);
        Workspace shared = workspace("salesShared", "private", PackageType.plugin);
        // A visibility other than public or private is rejected, and the exception passes out
        // through asAdmin().
        assertThatThrownBy(() -> workspace("salesSecret", "secret", PackageType.app)).isInstanceOf(FlowableIllegalArgumentException.class);
        // Both keys contain "sales"; containsExactly also checks the order that sort=name gives.
        assertThat(json(call(HttpMethod.GET, "/workspaces?searchText=sales&sort=name", null)).findValuesAsText("key")).containsExactly("sales", "salesShared");
        assertThat(json(call(HttpMethod.GET, "/workspaces?searchText=sales&allowedPackageType=plugin", null)).findValuesAsText("key")).containsExactly("salesShared");

        // The REST service acts for the current user, so the visibility change needs admin
        // authenticated; the Supplier returns null because nothing is needed back.
        asAdmin(() -> {
            restService().updateWorkspaceVisibility(sales, "private");
            managementService.updateWorkspaceAllowedPackageType(sales.getId(), PackageType.plugin);
            managementService.setSharedWorkspace(sales.getId(), shared.getId());
            return null;
        });
        JsonNode changed = json(call(HttpMethod.GET, "/workspaces/sales", null));
        assertThat(changed.path("visibility").asText()).isEqualTo("private");
        assertThat(changed.path("allowedPackageType").asText()).isEqualTo("plugin");
        assertThat(changed.at("/sharedWorkspace/key").asText()).isEqualTo("salesShared");
        // Admin, now the owner of a private workspace, is expected to hold the edit permission.
        assertThat(changed.path("permissions").toString()).contains("workspace.edit");
        // making it private makes the caller its owner
        assertThat(call(HttpMethod.GET, "/workspaces/sales/identity-links", null)).isEqualTo("200 [{\"user\":\"admin\",\"group\":null,\"type\":\"owner\"}]");

        // The shared link is removed before the shared workspace is deleted.
        managementService.removeSharedWorkspace(sales.getId());
        managementService.deleteWorkspace(shared.getId());
        // path() gives a missing node for an absent field, so isNull() being true means the field
        // is sent as a JSON null.
        assertThat(json(call(HttpMethod.GET, "/workspaces/sales", null)).path("sharedWorkspace").isNull()).isTrue();
        assertThat(call(HttpMethod.GET, "/workspaces/salesShared", null)).startsWith("404 ");
    }

    @Test
    void identityLinksAreListedFetchedAndDeleted() throws Exception {
        // Creating it private already makes admin an owner, so with bob and the designers group
        // there are three links.
        Workspace workspace = workspace("team", "private", PackageType.app);
        managementService.addUserAccessToWorkspace("bob", workspace.getTenantId(), "team", "owner");
        managementService.addGroupAccessToWorkspace("designers", workspace.getTenantId(), "team", "member");
        // Adding links over HTTP is refused, so bob and the group were added through the
        // management service.
        assertThat(call(HttpMethod.POST, "/workspaces/team/identity-links", Map.of("user", "eve", "type", "owner"))).startsWith(LICENCE_REFUSAL);

        String links = "/workspaces/team/identity-links";
        assertThat(json(call(HttpMethod.GET, links, null)).findValuesAsText("type")).containsExactlyInAnyOrder("owner", "owner", "member");
        assertThat(call(HttpMethod.GET, links + "/groups/designers/member", null)).isEqualTo("200 {\"user\":null,\"group\":\"designers\",\"type\":\"member\"}");
        // "people" is not accepted as a link kind, unlike "groups", and gives a 400.
        assertThat(call(HttpMethod.GET, links + "/people/bob/owner", null)).startsWith("400 ");
        assertThat(call(HttpMethod.DELETE, links + "/users/bob/owner", null)).startsWith("204");
        // After bob's link is gone admin is the only owner, so this delete is refused.
        assertThat(call(HttpMethod.DELETE, links + "/users/admin/owner", null)).contains("Cannot delete last owner").startsWith("400 ");
        assertThat(json(call(HttpMethod.GET, links, null)).findValuesAsText("type")).containsExactlyInAnyOrder("owner", "member");
    }

    @Test
    void linkedPluginsFollowTheLatestVersionOfTheirKey() throws Exception {
        workspace("pluginSpace", "public", PackageType.app);
        install("linkedPlugin", "1.2.0");
        String linked = "/workspaces/pluginSpace/linked-plugins";
        // The installed plugin is offered to the workspace before any link exists.
        assertThat(json(call(HttpMethod.GET, "/workspaces/pluginSpace/available-plugins", null)).findValuesAsText("key")).contains("linkedPlugin");
        assertThat(call(HttpMethod.POST, linked, Map.of("pluginKey", "linkedPlugin"))).startsWith("201");
        // Linking the same key twice conflicts; giving both a key and an id is a bad request.
        assertThat(call(HttpMethod.POST, linked, Map.of("pluginKey", "linkedPlugin"))).startsWith("409 ");
        assertThat(call(HttpMethod.POST, linked, Map.of("pluginKey", "linkedPlugin", "pluginId", "x"))).startsWith("400 ");

        // a newer version (compared by number, 10 > 2) takes over the links made by key
        install("linkedPlugin", "1.10.0");
        // Reading the link by key now returns the newly installed version.
        assertThat(json(call(HttpMethod.GET, linked + "/linkedPlugin", null)).path("version").asText()).isEqualTo("1.10.0");
        // A zip file starts with the bytes "PK", which the ISO-8859-1 decoding in call() keeps as
        // two readable characters.
        assertThat(call(HttpMethod.GET, linked + "/linkedPlugin/download", null)).startsWith("200 PK");

        // the plugin's task is patched into the (fallback) work process palette of this workspace, and a process using it is listed
        Model app = modelService.createModelBuilder().key("pluginApp").type(ModelType.app).paletteDefinitionCategory("work").tenantId("default").workspaceKey("pluginSpace").create();
        Model process = modelService.createModelBuilder().key("pluginProcess").name("pluginProcess").type(ModelType.bpmn).tenantId("default").workspaceKey("pluginSpace").create();
        modelService.addModelRelation(app.getId(), process.getId());
        JsonNode palette = json(call(HttpMethod.GET, "/workspaces/pluginSpace/apps/pluginApp/models/bpmn/pluginProcess/palette", null));
        assertThat(palette.path("Palette-Id").asText()).isEqualTo("flowable-work-process-palette");
        // greetTask is the key of the plugin task written by pluginZip().
        assertThat(palette.path("paletteItems").findValuesAsText("id")).contains("greetTask");
        // Appends a shape whose stencil is the plugin task to the stored process JSON, so the
        // process counts as a usage of the plugin.
        ObjectNode content = (ObjectNode) modelService.createModelQuery().id(process.getId()).includeContent().singleResult().getModelJsonNode();
        content.withArray("childShapes").add(objectMapper.readTree("{\"resourceId\":\"greet1\",\"stencil\":{\"id\":\"greetTask\"},"
                + "\"bounds\":{\"upperLeft\":{\"x\":200,\"y\":150},\"lowerRight\":{\"x\":300,\"y\":230}}}"));
        modelService.createModelUpdateBuilder().modelId(process.getId()).content(content.toString()).updateUserId("admin").update();
        assertThat(json(call(HttpMethod.GET, linked + "/linkedPlugin/model-usages", null)).findValuesAsText("key")).containsExactly("pluginProcess");
        assertThat(call(HttpMethod.DELETE, linked + "/linkedPlugin", null)).startsWith("204");
        // Deleting the only link leaves the list total at 0.
        assertThat(json(call(HttpMethod.GET, linked, null)).path("total").asInt()).isZero();
    }

    @Test
    void pluginsAreInstalledListedAndDeleted() throws Exception {
        // ByteArrayResource has no filename of its own; the override gives the multipart part one,
        // so it is sent as an uploaded file.
        LinkedMultiValueMap<String, Object> upload = new LinkedMultiValueMap<>();
        upload.add("file", new ByteArrayResource(pluginZip("installedPlugin", "1.0.0", true)) {

            @Override
            public String getFilename() {
                return "installedPlugin.zip";
            }
        });
        assertThat(call(HttpMethod.POST, "/plugin-management/plugins", upload)).startsWith(LICENCE_REFUSAL);
        Plugin first = install("installedPlugin", "1.0.0");
        install("installedPlugin", "1.2.0");
        // The same key and version a second time is a conflict.
        assertThatThrownBy(() -> install("installedPlugin", "1.0.0")).isInstanceOf(FlowableConflictException.class);
        // A zip without the ".plugin" descriptor is rejected.
        assertThatThrownBy(() -> install(pluginZip("brokenPlugin", "1", false))).isInstanceOf(FlowableIllegalArgumentException.class);

        String plugins = "/plugin-management/plugins";
        // latest=true keeps only 1.2.0 of the two installed versions.
        assertThat(json(call(HttpMethod.GET, plugins + "?searchText=installedPlugin&latest=true", null)).findValuesAsText("version")).containsExactly("1.2.0");
        // Asked through the older version's id, both versions come back, newest first.
        assertThat(json(call(HttpMethod.GET, plugins + "/" + first.getId() + "/versions", null)).findValuesAsText("version")).containsExactly("1.2.0", "1.0.0");
        JsonNode resources = json(call(HttpMethod.GET, plugins + "/" + first.getId() + "/resources", null)).path("data");
        // Expected in ascending name order, which is not the order the entries were written to the
        // zip.
        assertThat(resources.findValuesAsText("name")).containsExactly("greet.pluginTask", "greetService.service", "installedPlugin.plugin", "readme.txt");
        // readme.txt has no reference type; findValuesAsText turns its JSON null into the text
        // "null".
        assertThat(resources.findValuesAsText("referenceType")).containsExactly("pluginTask", "service", "plugin", "null");
        // readme.txt holds the key and version, as written by pluginZip().
        assertThat(call(HttpMethod.GET, plugins + "/" + first.getId() + "/resources/readme.txt/download", null)).isEqualTo("200 installedPlugin 1.0.0");
        assertThat(call(HttpMethod.GET, plugins + "/" + first.getId() + "/download", null)).startsWith("200 PK");

        assertThat(call(HttpMethod.DELETE, plugins + "/" + first.getId(), null)).startsWith("204");
        // After the delete, the same id is not found.
        assertThat(call(HttpMethod.GET, plugins + "/" + first.getId(), null)).startsWith("404 ");
    }

    /**
     * Creates the workspace in tenant "default" through the REST service, as admin, with the name
     * equal to the key.
     */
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

    /**
     * Installs into tenant "default"; the installer reads the entries from a ZipInputStream over
     * the bytes.
     */
    protected Plugin install(byte[] zip) {
        return pluginService.createPluginInstaller().tenantId("default").install(new ZipInputStream(new ByteArrayInputStream(zip)));
    }

    /** A plugin file: the ".plugin" descriptor (left out when withDescriptor is false), a service task with its service, and a plain file. */
    protected static byte[] pluginZip(String key, String version, boolean withDescriptor) throws IOException {
        // The zip is built in memory; closing the ZipOutputStream at the end of the try block
        // finishes the archive before the bytes are taken.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (withDescriptor) {
                entry(zip, key + ".plugin", "{\"key\":\"" + key + "\",\"name\":\"" + key + "\",\"version\":\"" + version
                        + "\",\"releaseDate\":\"2026-01-15T10:00:00Z\",\"order\":5}");
            }
            // referenceKey names the service in greetService.service, and exposedToModelTypes
            // makes the task available to BPMN models.
            entry(zip, "greet.pluginTask", "{\"type\":\"service\",\"key\":\"greetTask\",\"name\":\"Greet\",\"referenceKey\":\"greetService\","
                    + "\"operationKey\":\"hello\",\"exposedToModelTypes\":[\"bpmn\"]}");
            entry(zip, "greetService.service", "{\"key\":\"greetService\"}");
            entry(zip, "readme.txt", key + " " + version);
        }
        return bytes.toByteArray();
    }

    protected static void entry(ZipOutputStream zip, String name, String content) throws IOException {
        // Each entry is opened, written as UTF-8 and closed before the next one starts.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** The REST beans live in the servlet's own context, which the first request builds. */
    protected WorkspaceResourceService restService() {
        // The response is ignored; the call only has to reach the servlet so its context exists
        // before the bean lookup.
        call(HttpMethod.GET, "/about-info", null);
        return designServlet.getServlet().getWebApplicationContext().getBean(WorkspaceResourceService.class);
    }

    /**
     * Runs the work as admin and clears the context in finally, so neither a result nor an
     * exception leaves the authentication behind on this thread.
     */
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
        // Skips the three-digit status and its space, so "200 [...]" becomes "[...]".
        return objectMapper.readTree(response.substring(4));
    }

    /**
     * Every call authenticates as admin/test; a LinkedMultiValueMap body goes as multipart, any
     * other non-null body as JSON text, and null sends no body.
     */
    protected String call(HttpMethod method, String path, Object body) {
        RestClient.RequestBodySpec request = RestClient.create("http://localhost:" + port + "/design-api").method(method).uri(path)
                .headers(headers -> headers.setBasicAuth("admin", "test"));
        if (body instanceof LinkedMultiValueMap) {
            request.contentType(MediaType.MULTIPART_FORM_DATA).body(body);
        } else if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).body(objectMapper.valueToTree(body).toString());
        }
        // exchange() hands every status, errors included, to this handler, so error codes become
        // part of the returned string instead of exceptions; ISO-8859-1 maps each byte to one
        // character, so binary bodies decode without failing.
        return request.exchange((httpRequest, response) -> response.getStatusCode().value() + " "
                + new String(response.getBody().readAllBytes(), StandardCharsets.ISO_8859_1));
    }
}
