package com.customer.design.models;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.history.ModelHistory;
import com.jalvibex.design.engine.api.history.ModelHistoryService;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.migration.DesignMigrationService;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.rest.service.api.management.WorkspaceCreateRequest;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.ModelCreateRequest;
import com.jalvibex.design.rest.service.api.model.ModelResourceService;
import com.jalvibex.design.rest.service.api.model.history.ModelHistoryTagMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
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
import org.springframework.web.client.RestClient;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Models and app packages, their revisions, versions and comparison. The
 * licensed changes are made through the services their REST handlers call after the licence check
 * (the REST call itself is shown refusing); the results are read through the REST API.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ModelJobsTest {

    static final String NO_LICENCE = "No Flowable license found";
    static final Map<ModelType, String> PALETTES = Map.of(ModelType.bpmn, "flowable-core-process-palette", ModelType.cmmn, "flowable-core-case-palette",
            ModelType.form, "flowable-core-form-palette", ModelType.decisionService, "flowable-core-drd-palette",
            ModelType.page, "flowable-work-page-palette", ModelType.agent, "flowable-work-agent-palette");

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
    ModelHistoryService historyService;

    @Autowired
    DesignMigrationService migrationService;

    @Autowired
    ObjectMapper objectMapper;

    WebApplicationContext restContext;

    @BeforeEach
    void loginAsAdmin() {
        // the first request builds the REST servlet's context, where the REST services live
        call(HttpMethod.GET, "/workspaces", null);
        restContext = designServlet.getServlet().getWebApplicationContext();
        UserDetails admin = userDetailsService.loadUserByUsername("admin");
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(admin, null, admin.getAuthorities()));
    }

    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void browsesAndCreatesModelsOfEveryType() {
        assertThat(call(HttpMethod.POST, "/workspaces/allTypes/models", Map.of("key", "process", "type", "bpmn")).path("message").asText()).isEqualTo(NO_LICENCE);
        Workspace workspace = workspace("allTypes", PackageType.app);
        Workspace pluginWorkspace = workspace("allTypesPlugins", PackageType.plugin);
        for (ModelType type : ModelType.values()) {
            if (type != ModelType.palette) {
                create(type == ModelType.plugin ? pluginWorkspace : workspace, type, type + "Model");
            }
        }
        Model app = modelService.createModelQuery().workspaceId(workspace.getId()).modelType(ModelType.app).singleResult();
        create(app, ModelType.form, "appForm");
        assertThatThrownBy(() -> create(workspace, ModelType.palette, "paletteModel")).isInstanceOf(FlowableForbiddenException.class);
        assertThatThrownBy(() -> resourceService().createModel(workspace, request(ModelType.bpmn, "processWithoutPalette"))).isInstanceOf(FlowableIllegalArgumentException.class);

        assertThat(call(HttpMethod.GET, "/workspaces/allTypes/models?size=100&excludeSystemWorkspaceModels=true", null).path("total").asInt()).isEqualTo(ModelType.values().length - 1);
        assertThat(keys(call(HttpMethod.GET, "/workspaces/allTypes/models?modelType=agent", null))).containsExactly("agentModel");
        assertThat(keys(call(HttpMethod.GET, "/workspaces/allTypes/apps/appModel/models", null))).containsExactly("appForm");
        assertThat(keys(call(HttpMethod.GET, "/workspaces/allTypes/apps/appModel/include-models?size=100", null))).contains("bpmnModel").doesNotContain("appForm", "appModel");
        assertThat(keys(call(HttpMethod.GET, "/workspaces/allTypesPlugins/plugins", null))).containsExactly("pluginModel");
        assertThat(call(HttpMethod.GET, "/workspaces/noSuchWorkspace/models", null).path("exception").asText()).isEqualTo("Workspace with key noSuchWorkspace not found");
    }

    @Test
    void opensEditsRenamesAndDeletesAModel() {
        Workspace workspace = workspace("editing", PackageType.app);
        Model order = create(workspace, ModelType.bpmn, "order");
        Model invoice = create(workspace, ModelType.bpmn, "invoice");
        modelService.createModelUpdateBuilder().modelId(order.getId()).updateUserId("admin").content(process("order", "start")).newVersion().update();
        modelService.createModelUpdateBuilder().modelId(order.getId()).updateUserId("admin").name("Order").description("Orders").tags(List.of("sales")).update();
        modelService.updateModelKey(order.getId(), "orders");
        assertThatThrownBy(() -> modelService.updateModelKey(invoice.getId(), "orders")).isInstanceOf(FlowableConflictException.class);
        modelService.createModelDeleteBuilder().modelId(invoice.getId()).delete();

        JsonNode opened = call(HttpMethod.GET, "/workspaces/editing/models/bpmn/orders?includeContent=true", null);
        assertThat(opened.path("name").asText() + opened.path("description").asText() + opened.path("tags") + opened.path("version")).isEqualTo("OrderOrders[\"sales\"]2");
        assertThat(opened.path("content").path("childShapes").findValuesAsText("resourceId")).containsExactly("start");
        assertThat(call(HttpMethod.GET, "/workspaces/editing/models/bpmn/invoice", null).path("message").asText()).isEqualTo("Not found");
        assertThat(call(HttpMethod.PUT, "/workspaces/editing/models/bpmn/orders/key", Map.of("key", "newKey")).path("message").asText()).isEqualTo(NO_LICENCE);
    }

    @Test
    void duplicatesAndMigratesAModel() {
        Workspace workspace = workspace("duplicating", PackageType.app);
        ModelCreateRequest request = request(ModelType.form, "form");
        request.setPaletteDefinitionKey(PALETTES.get(ModelType.form));
        ObjectNode content = objectMapper.createObjectNode();
        content.putObject("stencilset").put("namespace", "http://b3mn.org/stencilset/xforms#");
        content.putArray("childShapes");
        request.setContent(content);
        Model form = resourceService().createModel(workspace, request);
        modelService.createModelCloner().cloneModelId(form.getId()).key("copy").name("Copy").workspaceId(workspace.getId()).cloneModel();
        assertThatThrownBy(() -> modelService.createModelCloner().cloneModelId(form.getId()).key("copy").cloneModel()).isInstanceOf(FlowableConflictException.class);
        migrationService.migrateModel(form.getId());

        assertThat(call(HttpMethod.GET, "/workspaces/duplicating/models/form/copy", null).path("name").asText()).isEqualTo("Copy");
        JsonNode migrated = call(HttpMethod.GET, "/workspaces/duplicating/models/form/form?includeContent=true", null);
        assertThat(migrated.path("version").asInt()).isEqualTo(2);
        assertThat(migrated.path("content").path("stencilset").path("namespace").asText()).isEqualTo("http://b3mn.org/stencilset/xforms2.0#");
        assertThat(call(HttpMethod.POST, "/workspaces/duplicating/models/form/form/duplicate", Map.of("key", "secondCopy")).path("message").asText()).isEqualTo(NO_LICENCE);
    }

    @Test
    void managesAppPackages() {
        Workspace workspace = workspace("packages", PackageType.app);
        Workspace otherWorkspace = workspace("otherPackages", PackageType.app);
        Model sales = create(workspace, ModelType.app, "sales");
        Model hr = create(workspace, ModelType.app, "hr");
        create(sales, ModelType.page, "page");
        create(hr, ModelType.bpmn, "hiring");
        assertThatThrownBy(() -> create(workspace, ModelType.plugin, "plugin")).isInstanceOf(FlowableForbiddenException.class);
        assertThatThrownBy(() -> create(sales, ModelType.app, "nested")).isInstanceOf(FlowableForbiddenException.class);

        modelService.createModelUpdateBuilder().modelId(sales.getId()).updateUserId("admin").name("Sales").newVersion().update();
        modelService.updateModelKey(sales.getId(), "shop");
        modelService.createPackageMover().targetWorkspaceId(otherWorkspace.getId()).packageModelId(hr.getId()).move();
        Model copy = modelService.createModelCloner().cloneModelId(sales.getId()).key("shopCopy").cloneReferences().cloneModel();
        assertThat(keys(call(HttpMethod.GET, "/workspaces/packages/apps/shopCopy/models", null))).containsExactly("page1");
        modelService.createModelDeleteBuilder().modelId(copy.getId()).deleteChildModels().delete();

        assertThat(keys(call(HttpMethod.GET, "/workspaces/packages/apps", null))).containsExactly("shop");
        assertThat(call(HttpMethod.GET, "/workspaces/packages/apps/shop", null).path("content").path("pages").findValuesAsText("key")).containsExactly("page");
        assertThat(keys(call(HttpMethod.GET, "/workspaces/otherPackages/apps/hr/models", null))).containsExactly("hiring");
        assertThat(keys(call(HttpMethod.GET, "/workspaces/packages/models?modelType=page", null))).containsExactly("page");
        assertThat(call(HttpMethod.DELETE, "/workspaces/packages/apps/shop", Map.of()).path("message").asText()).isEqualTo(NO_LICENCE);
    }

    @Test
    void snapshotsBrowsesAndRestoresPackageRevisions() {
        Workspace workspace = workspace("revising", PackageType.app);
        Model app = create(workspace, ModelType.app, "revisedApp");
        Model process = create(app, ModelType.bpmn, "revisedProcess");
        // a new process as created (exported and imported back with the revision)
        create(app, ModelType.bpmn, "newProcess");
        modelService.createModelUpdateBuilder().modelId(process.getId()).updateUserId("admin").content(process("revisedProcess", "start")).update();
        String first = historyService.createPackageRevisionBuilder().packageModelId(app.getId()).key("rev1").description("first").create().getId();
        modelService.createModelUpdateBuilder().modelId(process.getId()).updateUserId("admin").content(process("revisedProcess", "start", "review")).update();
        String second = historyService.createPackageRevisionBuilder().packageModelId(app.getId()).key("rev2").create().getId();
        assertThatThrownBy(() -> historyService.createPackageRevisionBuilder().packageModelId(app.getId()).key("rev1").create()).isInstanceOf(FlowableConflictException.class);

        String path = "/workspaces/revising/apps/revisedApp/revisions";
        assertThat(keys(call(HttpMethod.GET, path, null))).containsExactlyInAnyOrder("rev2", "rev1");
        assertThat(call(HttpMethod.GET, path + "/rev1/models/bpmn/revisedProcess", null).path("content").path("childShapes").findValuesAsText("resourceId")).containsExactly("start");
        assertThat(call(HttpMethod.GET, path + "/rev1/models/bpmn/newProcess", null).path("key").asText()).isEqualTo("newProcess");
        assertThat(new String(historyService.getPackageRevisionExportBytes(first), 0, 2)).isEqualTo("PK");
        modelService.copyRevisionIntoPackage(first, app.getId());
        assertThat(call(HttpMethod.GET, "/workspaces/revising/models/bpmn/revisedProcess?includeContent=true", null).path("content").path("childShapes").size()).isEqualTo(1);
        historyService.deletePackageRevision(second);
        assertThat(keys(call(HttpMethod.GET, path, null))).containsExactly("rev1");
        assertThat(call(HttpMethod.POST, path, Map.of("key", "rev3")).path("message").asText()).isEqualTo(NO_LICENCE);
    }

    @Test
    void listsViewsRevertsAndPurgesModelVersions() {
        Workspace workspace = workspace("versioning", PackageType.app);
        Model app = create(workspace, ModelType.app, "versionedApp");
        Model process = create(app, ModelType.bpmn, "versionedProcess");
        modelService.createModelUpdateBuilder().modelId(process.getId()).updateUserId("admin").content(process("versionedProcess", "start")).tags(List.of("first")).newVersion().update();
        modelService.createModelUpdateBuilder().modelId(process.getId()).updateUserId("admin").content(process("versionedProcess", "start", "task")).tags(List.of("second")).newVersion().update();

        String path = "/workspaces/versioning/apps/versionedApp/models/bpmn/versionedProcess/versions";
        assertThat(call(HttpMethod.GET, path, null).path("data").findValuesAsText("version")).containsExactly("2", "1");
        assertThat(call(HttpMethod.GET, path + "/2", null).path("content").path("childShapes").findValuesAsText("resourceId")).containsExactly("start");
        assertThat(call(HttpMethod.GET, path + "/9", null).path("message").asText()).isEqualTo("Not found");

        // the handler's "useAsNewVersion" action
        ModelHistory version2 = historyService.createModelHistoryQuery().modelId(process.getId()).version(2).includeContent().singleResult();
        modelService.createModelUpdateBuilder().modelId(process.getId()).updateUserId("admin").name(version2.getName()).content(version2.getModelEditorJson())
                .tags(restContext.getBean(ModelHistoryTagMapper.class).toTags(version2.getTagsJson())).newVersion().update();
        JsonNode reverted = call(HttpMethod.GET, "/workspaces/versioning/models/bpmn/versionedProcess?includeContent=true", null);
        assertThat(reverted.path("version").asInt() + reverted.path("tags").toString()).isEqualTo("4[\"first\"]");
        historyService.deleteAllHistoryModelsByModelId(process.getId());
        assertThat(call(HttpMethod.GET, path, null).path("total").asInt()).isZero();
        assertThat(call(HttpMethod.POST, path + "/1", Map.of("action", "useAsNewVersion")).path("message").asText()).isEqualTo(NO_LICENCE);
    }

    @Test
    void comparesAModelWithAVersionAndARevision() {
        Workspace workspace = workspace("comparing", PackageType.app);
        Model app = create(workspace, ModelType.app, "comparedApp");
        Model process = create(app, ModelType.bpmn, "comparedProcess");
        modelService.createModelUpdateBuilder().modelId(process.getId()).updateUserId("admin").content(process("comparedProcess", "start")).newVersion().update();
        historyService.createPackageRevisionBuilder().packageModelId(app.getId()).key("rev1").create();
        modelService.createModelUpdateBuilder().modelId(process.getId()).updateUserId("admin").content(process("comparedProcess", "start", "task")).newVersion().update();

        String path = "/workspaces/comparing/apps/comparedApp/models/bpmn/comparedProcess/compare";
        assertThat(call(HttpMethod.GET, path + "?sourceVersion=2", null).path("diff").path("additions").toString()).isEqualTo("[\"task\"]");
        assertThat(call(HttpMethod.GET, path + "?sourcePackageRevisionKey=rev1&includeDiffValues=true", null).path("diff").path("additions").toString()).isEqualTo("[\"task\"]");
        assertThat(call(HttpMethod.GET, path + "?sourceVersion=1&targetVersion=2", null).path("diff").path("additions").toString()).isEqualTo("[\"start\"]");
        assertThat(call(HttpMethod.GET, path, null).path("message").asText()).isEqualTo("Bad request");
    }

    protected Workspace workspace(String key, PackageType packageType) {
        WorkspaceCreateRequest request = new WorkspaceCreateRequest();
        request.setKey(key);
        request.setName(key);
        request.setAllowedPackageType(packageType);
        return restContext.getBean(WorkspaceResourceService.class).createWorkspace(request, "default");
    }

    protected Model create(Object parent, ModelType type, String key) {
        ModelCreateRequest request = request(type, key);
        request.setPaletteDefinitionKey(PALETTES.get(type));
        request.setPaletteDefinitionCategory(type.isPackageModel() ? "core" : null);
        return parent instanceof Workspace workspace ? resourceService().createModel(workspace, request) : resourceService().createModel((Model) parent, request);
    }

    protected ModelResourceService resourceService() {
        return restContext.getBean(ModelResourceService.class);
    }

    protected static ModelCreateRequest request(ModelType type, String key) {
        ModelCreateRequest request = new ModelCreateRequest();
        request.setType(type);
        request.setKey(key);
        request.setName(key);
        return request;
    }

    /**
     * Process editor JSON with a start event and a user task for each further shape id.
     */
    protected static String process(String key, String... shapeIds) {
        StringBuilder shapes = new StringBuilder();
        for (int i = 0; i < shapeIds.length; i++) {
            shapes.append(i == 0 ? "" : ",").append("{\"resourceId\":\"").append(shapeIds[i]).append("\",\"stencil\":{\"id\":\"")
                    .append(i == 0 ? "StartNoneEvent" : "UserTask").append("\"},\"bounds\":{\"upperLeft\":{\"x\":").append(100 * i)
                    .append(",\"y\":0},\"lowerRight\":{\"x\":").append(100 * i + 30).append(",\"y\":30}},\"properties\":{\"overrideid\":\"")
                    .append(shapeIds[i]).append("\"},\"childShapes\":[],\"outgoing\":[]}");
        }
        return "{\"resourceId\":\"canvas\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"" + key + "\"},\"childShapes\":[" + shapes + "]}";
    }

    protected static List<String> keys(JsonNode page) {
        List<String> keys = new ArrayList<>();
        page.path("data").forEach(model -> keys.add(model.path("key").asText()));
        return keys;
    }

    protected JsonNode call(HttpMethod method, String path, Object body) {
        RestClient.RequestBodySpec request = RestClient.create("http://localhost:" + port + "/design-api").method(method).uri(path)
                .headers(headers -> headers.setBasicAuth("admin", "test"));
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).body(objectMapper.valueToTree(body).toString());
        }
        return request.exchange((httpRequest, response) -> {
            byte[] content = response.getBody().readAllBytes();
            return content.length == 0 ? objectMapper.createObjectNode() : objectMapper.readTree(content);
        });
    }
}
