package com.customer.design.collaboration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentService;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.rest.service.api.management.WorkspaceCreateRequest;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.ModelCreateRequest;
import com.jalvibex.design.rest.service.api.model.ModelResourceService;
import com.jalvibex.palette.api.PaletteRepositoryService;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.rest.service.api.repository.PaletteModelCreateRequest;
import com.jalvibex.palette.rest.service.api.repository.PaletteModelResourceService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalStateException;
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
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.web.client.RestClient;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Locks, stars and tags, files of packages and models, custom form
 * components and palettes. Licensed changes go through the services their REST handlers call after
 * the licence check (the REST call is shown refusing); results are read through the REST API.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CollaborationJobsTest {

    static final String NO_LICENCE = "No Flowable license found";
    static final String DA = "/design-api";
    static final String APP = DA + "/workspaces/co/apps/coApp";
    static final String PA = "/palette-api/palette-repository";

    @LocalServerPort
    int port;

    @Autowired
    @Qualifier("designServlet")
    ServletRegistrationBean<DispatcherServlet> designServlet;

    @Autowired
    @Qualifier("paletteServlet")
    ServletRegistrationBean<DispatcherServlet> paletteServlet;

    @Autowired
    UserDetailsService userDetailsService;

    @Autowired
    ModelService modelService;

    @Autowired
    CustomComponentService customComponentService;

    @Autowired
    PaletteRepositoryService paletteRepositoryService;

    @Autowired
    ObjectMapper objectMapper;

    @BeforeEach
    void loginAndCreatePackage() {
        // the first requests build the REST servlets' contexts, where the REST services live
        call(HttpMethod.GET, DA + "/workspaces", null);
        call(HttpMethod.GET, PA + "/palette-models", null);
        UserDetails admin = userDetailsService.loadUserByUsername("admin");
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(admin, null, admin.getAuthorities()));
        if (model(ModelType.app, "coApp") == null) {
            WorkspaceCreateRequest workspaceRequest = new WorkspaceCreateRequest();
            workspaceRequest.setKey("co");
            workspaceRequest.setName("Collaboration");
            workspaceRequest.setAllowedPackageType(PackageType.app);
            Workspace workspace = designServlet.getServlet().getWebApplicationContext().getBean(WorkspaceResourceService.class).createWorkspace(workspaceRequest, "default");
            ModelResourceService modelResourceService = designServlet.getServlet().getWebApplicationContext().getBean(ModelResourceService.class);
            ModelCreateRequest appRequest = request(ModelType.app, "coApp");
            appRequest.setPaletteDefinitionCategory("core");
            Model app = modelResourceService.createModel(workspace, appRequest);
            ModelCreateRequest formRequest = request(ModelType.form, "coForm");
            formRequest.setPaletteDefinitionKey("flowable-core-form-palette");
            modelResourceService.createModel(app, formRequest);
            modelResourceService.createModel(app, request(ModelType.template, "coLetter"));
            modelResourceService.createModel(app, request(ModelType.knowledgeBase, "coFaq"));
        }
    }

    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void locksAndUnlocksModelsOfAPackage() {
        assertThat(call(HttpMethod.POST, APP + "/models/form/coForm/lock", null).path("message").asText()).isEqualTo(NO_LICENCE);
        String appId = model(ModelType.app, "coApp").getId();
        String formId = model(ModelType.form, "coForm").getId();
        modelService.lockModel(appId, "admin");
        modelService.lockModel(formId, "admin");
        assertThat(call(HttpMethod.GET, APP + "/models/form/coForm", null).path("lockedBy").asText()).isEqualTo("admin");
        assertThatThrownBy(() -> modelService.lockModel(formId, "bob")).isInstanceOf(FlowableConflictException.class);
        assertThatThrownBy(() -> modelService.unlockModel(formId, "bob")).isInstanceOf(FlowableForbiddenException.class);

        modelService.unlockModel(formId, "admin");
        modelService.forceUnlockModel(appId);
        assertThat(call(HttpMethod.GET, APP + "/models/form/coForm", null).has("lockedBy")).isFalse();
        assertThat(call(HttpMethod.GET, APP, null).has("lockedBy")).isFalse();
    }

    @Test
    void starsModelsAndPackages() {
        assertThat(call(HttpMethod.POST, APP + "/star", null).path("message").asText()).isEqualTo(NO_LICENCE);
        String appId = model(ModelType.app, "coApp").getId();
        String templateId = model(ModelType.template, "coLetter").getId();
        modelService.starModel("admin", appId);
        modelService.starModel("admin", templateId);
        assertThat(keys(call(HttpMethod.GET, DA + "/workspaces/co/models?onlyStarredModels=true", null))).containsExactlyInAnyOrder("coApp", "coLetter");
        assertThatThrownBy(() -> modelService.starModel("admin", templateId)).isInstanceOf(FlowableIllegalStateException.class);

        modelService.unstarModel("admin", appId);
        assertThat(keys(call(HttpMethod.GET, DA + "/workspaces/co/models?onlyStarredModels=true", null))).containsExactly("coLetter");
        assertThat(call(HttpMethod.GET, APP, null).path("starred").asBoolean()).isFalse();
    }

    @Test
    void managesModelTags() {
        String finance = call(HttpMethod.POST, DA + "/model-tags", Map.of("name", "deptFinance")).path("id").asText();
        String legal = call(HttpMethod.POST, DA + "/model-tags", Map.of("name", "deptLegal")).path("id").asText();
        assertThat(call(HttpMethod.POST, DA + "/model-tags", Map.of("name", "")).path("exception").asText()).isEqualTo("name has to be provided");
        assertThat(call(HttpMethod.GET, DA + "/model-tags?searchText=dept&order=desc", null).path("data").findValuesAsText("name")).containsExactly("deptLegal", "deptFinance");

        assertThat(call(HttpMethod.PUT, DA + "/model-tags/" + legal, Map.of("name", "deptLaw")).path("name").asText()).isEqualTo("deptLaw");
        call(HttpMethod.DELETE, DA + "/model-tags/" + finance, null);
        assertThat(call(HttpMethod.GET, DA + "/model-tags?searchText=dept", null).path("data").findValuesAsText("name")).containsExactly("deptLaw");
        assertThat(call(HttpMethod.DELETE, DA + "/model-tags/" + finance, null).path("message").asText()).isEqualTo("Not found");
    }

    @Test
    void attachesDocumentsToAPackage() {
        String documents = APP + "/documents";
        String notes = upload(HttpMethod.POST, documents, "notes.txt", "text/plain", "Notes").path("id").asText();
        upload(HttpMethod.POST, documents, "spec.pdf", "application/pdf", "%PDF-1.4");
        assertThat(call(HttpMethod.GET, documents + "?sort=name", null).path("data").findValuesAsText("name")).containsExactly("notes.txt", "spec.pdf");
        assertThat(upload(HttpMethod.PUT, documents + "/" + notes, "notes.txt", "application/pdf", "x").path("exception").asText())
                .startsWith("Updating a document must not change the content type");

        assertThat(upload(HttpMethod.PUT, documents + "/" + notes, "notes2.txt", "text/plain", "Notes 2").path("updaterId").asText()).isEqualTo("admin");
        assertThat(text(documents + "/" + notes + "/content")).isEqualTo("Notes 2");
        upload(HttpMethod.POST, documents, "todo.txt", "text/plain", "Todo");
        assertThat(upload(HttpMethod.PUT, documents + "/" + notes, "todo.txt", "text/plain", "x").path("message").asText()).isEqualTo("Conflict");
        call(HttpMethod.DELETE, documents + "/" + notes, null);
        assertThat(call(HttpMethod.GET, documents + "/" + notes, null).path("message").asText()).isEqualTo("Not found");
        assertThat(call(HttpMethod.GET, documents + "?searchText=notes", null).path("total").asInt()).isZero();
    }

    @Test
    void keepsTheFilesOfATemplateModel() {
        keepsModelFiles("template", "coLetter", "templates");
    }

    @Test
    void keepsTheFilesOfAKnowledgeModel() {
        keepsModelFiles("knowledge", "coFaq", "knowledge");
    }

    /**
     * Files uploaded under the package and the workspace path; an update replaces a
     * file by a new one.
     */
    void keepsModelFiles(String type, String modelKey, String files) {
        String inPackage = APP + "/models/" + type + "/" + modelKey + "/" + files;
        String inWorkspace = DA + "/workspaces/co/models/" + type + "/" + modelKey + "/" + files;
        String first = upload(HttpMethod.POST, inPackage, "a.txt", "text/plain", "first").path("id").asText();
        String second = upload(HttpMethod.POST, inWorkspace, "b.html", "text/html", "<p>second</p>").path("id").asText();
        assertThat(text(inWorkspace + "/" + first + "/content")).isEqualTo("first");
        assertThat(upload(HttpMethod.POST, APP + "/models/" + type + "/coForm/" + files, "c.txt", "text/plain", "x").path("message").asText()).isEqualTo("Not found");

        String replaced = upload(HttpMethod.PUT, inPackage + "/" + second, "b2.html", "text/html", "<p>new</p>").path("id").asText();
        assertThat(call(HttpMethod.GET, inPackage + "/" + replaced, null).path("name").asText()).isEqualTo("b2.html");
        assertThat(text(inPackage + "/" + replaced + "/content")).isEqualTo("<p>new</p>");
        assertThat(call(HttpMethod.GET, inPackage + "/" + second, null).path("message").asText()).isEqualTo("Not found");
        call(HttpMethod.DELETE, inWorkspace + "/" + first, null);
        assertThat(call(HttpMethod.GET, inPackage + "/" + first, null).path("message").asText()).isEqualTo("Not found");
    }

    @Test
    void developsCustomFormComponents() {
        String projects = DA + "/custom-component-projects";
        assertThat(call(HttpMethod.POST, projects, Map.of("key", "widgets", "name", "Widgets")).path("message").asText()).isEqualTo(NO_LICENCE);
        CustomComponentProject project = customComponentService.createCustomComponentProjectBuilder().key("widgets").tenantId("default")
                .name("Widgets").state("initialized").create();
        customComponentService.createCustomComponentBuilder().key("rating").projectId(project.getId()).name("Rating").state("initialized")
                .xmlTag("customComponent").addMetaDataInfo("groups", List.of("inputs")).create();
        customComponentService.createCustomComponentBundleBuilder().projectId(project.getId()).bundleHash("hash1")
                .addBundleResource("main.js", "rating()".getBytes(StandardCharsets.UTF_8)).build();
        customComponentService.createCustomComponentProjectUpdateBuilder(project.getId()).uploadedBundleHash("hash1").state("bundle_uploaded").update();

        assertThat(call(HttpMethod.GET, projects + "/widgets", null).path("uploadedBundleHash").asText()).isEqualTo("hash1");
        assertThat(call(HttpMethod.GET, projects + "/widgets/custom-components/rating", null).path("groups").toString()).isEqualTo("[\"inputs\"]");
        assertThat(text(projects + "/widgets/bundles/hash1/main.js")).isEqualTo("rating()");
        assertThat(call(HttpMethod.GET, APP + "/models/form/coForm/custom-component-palette", null).findValuesAsText("componentTag")).contains("rating");
        assertThat(call(HttpMethod.GET, projects + "/noSuchProject", null).path("message").asText()).isEqualTo("Not found");

        customComponentService.deleteCustomComponentProject(project.getId());
        assertThat(call(HttpMethod.GET, projects + "?size=100", null).path("data").findValuesAsText("key")).doesNotContain("widgets");
    }

    @Test
    void browsesPaletteDefinitions() {
        JsonNode forms = call(HttpMethod.GET, PA + "/palette-definitions?scopeType=form&key=flowable-core-form-palette&latest=true", null);
        String id = forms.path("data").get(0).path("id").asText();
        assertThat(call(HttpMethod.GET, PA + "/palette-definitions?latest=true&size=100", null).path("data").findValuesAsText("key"))
                .contains("flowable-core-process-palette", "flowable-core-form-palette");
        assertThat(call(HttpMethod.GET, PA + "/palette-definitions/" + id, null).path("scopeType").asText()).isEqualTo("form");
        assertThat(call(HttpMethod.GET, PA + "/palette-definitions/" + id + "/model", null).path("paletteItems").findValuesAsText("id")).contains("Text");
        assertThat(call(HttpMethod.GET, PA + "/palette-definitions/none", null).path("message").asText()).isEqualTo("Not found");
    }

    @Test
    void authorsAndPublishesAPalette() {
        String models = PA + "/palette-models";
        PaletteDefinition core = paletteRepositoryService.createPaletteDefinitionQuery().key("flowable-core-form-palette").tenantId("default").latestVersion().singleResult();
        assertThat(call(HttpMethod.POST, models, Map.of("key", "customForms", "paletteDefinitionId", core.getId())).path("message").asText()).isEqualTo(NO_LICENCE);
        PaletteModelCreateRequest request = new PaletteModelCreateRequest();
        request.setKey("customForms");
        request.setName("Forms");
        Model palette = paletteServlet.getServlet().getWebApplicationContext().getBean(PaletteModelResourceService.class).createModel(core, request, "default");
        assertThat(call(HttpMethod.GET, models + "?scopeType=form&searchText=customForms", null).path("data").findValuesAsText("key")).containsExactly("customForms");

        // a new version without the "Outcomes" item, published and starred
        JsonNode content = call(HttpMethod.GET, models + "/customForms?includeContent=true", null).path("content");
        ArrayNode items = (ArrayNode) content.path("paletteItems");
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).path("id").asText().equals("Outcomes")) {
                items.remove(i);
            }
        }
        modelService.createModelUpdateBuilder().modelId(palette.getId()).updateUserId("admin").content(content.toString()).newVersion().update();
        String deploymentId = paletteRepositoryService.createDeployment().name("customForms").tenantId("default").addString("customForms.palette", content.toString()).deploy().getId();
        modelService.starModel("admin", palette.getId());

        JsonNode published = call(HttpMethod.GET, PA + "/palette-definitions?key=customForms", null).path("data").get(0);
        assertThat(published.path("name").asText()).isEqualTo("Forms");
        assertThat(call(HttpMethod.GET, PA + "/palette-definitions/" + published.path("id").asText() + "/model", null).path("paletteItems").toString())
                .contains("\"id\":\"Select\"").doesNotContain("\"id\":\"Outcomes\"");
        assertThat(keys(call(HttpMethod.GET, models + "?onlyStarredModels=true", null))).contains("customForms");
        assertThat(call(HttpMethod.GET, models + "/customForms", null).path("version").asInt()).isEqualTo(2);
        assertThat(call(HttpMethod.GET, models + "/customForms/presentation/Text/bogus", null).path("exception").asText()).isEqualTo("Invalid presentationType passed: bogus");
        assertThat(call(HttpMethod.GET, models + "/noSuchPalette/presentation/Text/icon", null).path("message").asText()).isEqualTo("Not found");

        paletteRepositoryService.deleteDeployment(deploymentId, true);
        assertThat(call(HttpMethod.GET, PA + "/palette-definitions?key=customForms", null).path("total").asInt()).isZero();
    }

    Model model(ModelType type, String key) {
        return modelService.createModelQuery().modelType(type).key(key).tenantId("default").singleResult();
    }

    static ModelCreateRequest request(ModelType type, String key) {
        ModelCreateRequest request = new ModelCreateRequest();
        request.setType(type);
        request.setKey(key);
        request.setName(key);
        return request;
    }

    static List<String> keys(JsonNode page) {
        return page.path("data").findValuesAsText("key");
    }

    JsonNode upload(HttpMethod method, String path, String filename, String contentType, String content) {
        MultipartBodyBuilder parts = new MultipartBodyBuilder();
        parts.part("fileContent", content.getBytes(StandardCharsets.UTF_8)).filename(filename).contentType(MediaType.parseMediaType(contentType));
        return json(send(method, path, parts.build(), MediaType.MULTIPART_FORM_DATA));
    }

    JsonNode call(HttpMethod method, String path, Object body) {
        return json(send(method, path, body == null ? null : objectMapper.valueToTree(body).toString(), MediaType.APPLICATION_JSON));
    }

    String text(String path) {
        return send(HttpMethod.GET, path, null, null);
    }

    JsonNode json(String body) {
        try {
            return body.isEmpty() ? objectMapper.createObjectNode() : objectMapper.readTree(body);
        } catch (Exception e) {
            throw new IllegalStateException(body, e);
        }
    }

    String send(HttpMethod method, String path, Object body, MediaType type) {
        RestClient.RequestBodySpec request = RestClient.create("http://localhost:" + port).method(method).uri(path)
                .headers(headers -> headers.setBasicAuth("admin", "test"));
        if (body != null) {
            request.contentType(type).body(body);
        }
        return request.exchange((httpRequest, response) -> new String(response.getBody().readAllBytes(), StandardCharsets.UTF_8));
    }
}
