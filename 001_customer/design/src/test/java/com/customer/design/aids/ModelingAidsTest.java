/*
 * Builds one shared set of models once, then checks the editor's aids for them through the design
 * REST API. The first setup run creates a workspace, two apps of different palette categories, and
 * a process, query, service and data objects under the first app. It then writes their content,
 * SVG and thumbnail straight through the model service. Each test calls REST with admin Basic
 * credentials through call(), which returns the status and body as one string. json() strips the
 * status again before parsing.
 */
package com.customer.design.aids;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.management.WorkspaceCreateRequest;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.ModelCreateRequest;
import com.jalvibex.design.rest.service.api.model.ModelResourceService;
import com.jalvibex.design.rest.service.api.model.generator.ModelGeneratorResponse;
import com.jalvibex.design.rest.service.api.model.generator.openapi.OpenApiGeneratorSettings;
import com.jalvibex.design.rest.service.api.model.generator.openapi.OpenApiModelGenerator;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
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
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The editor's aids for the models of an app, through the design REST API. The
 * workspace, apps and models are made by the services their (licensed) REST handlers call.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ModelingAidsTest {

    /**
     * Path prefix of the core app, relative to the /design-api base that call() adds.
     */
    static final String APP = "/workspaces/aidsWorkspace/apps/aidsApp";

    /**
     * One GET operation getOrder on /orders/{id}, one server URL and an Order schema whose id is
     * required. The upload test and the direct generator call both use it.
     */
    static final String OPEN_API = "openapi: 3.0.1\ninfo: {title: Orders, version: '1'}\nservers: [{url: 'http://orders.test'}]\n"
            + "paths:\n  /orders/{id}:\n    get:\n      operationId: getOrder\n"
            + "      parameters: [{name: id, in: path, required: true, schema: {type: string}}]\n"
            + "      responses: {'200': {description: ok, content: {application/json: {schema: {$ref: '#/components/schemas/Order'}}}}}\n"
            + "components: {schemas: {Order: {type: object, required: [id], properties: {id: {type: string}, amount: {type: number}}}}}\n";

    /**
     * Static so the flag survives JUnit's new test instance for each method. It is set only after
     * every setup step succeeds, so a failed setup is retried before the next test.
     */
    static boolean created;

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
    ObjectMapper objectMapper;

    @BeforeEach
    void createModels() {
        if (created) {
            return;
        }
        // The design servlet builds its web context on the first request; without this call
        // getWebApplicationContext below would have nothing to return.
        call(HttpMethod.GET, "/about-info", null); // builds the REST servlet's context
        WebApplicationContext restContext = designServlet.getServlet().getWebApplicationContext();
        ModelResourceService modelResourceService = restContext.getBean(ModelResourceService.class);
        UserDetails admin = userDetailsService.loadUserByUsername("admin");
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(admin, null, admin.getAuthorities()));
        try {
            WorkspaceCreateRequest workspaceRequest = new WorkspaceCreateRequest();
            workspaceRequest.setKey("aidsWorkspace");
            workspaceRequest.setName("Aids");
            workspaceRequest.setAllowedPackageType(PackageType.app);
            // The workspace goes into the tenant of the admin now set in the security context.
            Workspace workspace = restContext.getBean(WorkspaceResourceService.class)
                    .createWorkspace(workspaceRequest, DesignSecurityUtils.getCurrentUserSecurityScope().getTenantId());
            // The core and work palette categories of the two apps drive the different bean lists
            // checked in the modeling-configuration test.
            Model app = modelResourceService.createModel(workspace, request(ModelType.app, "aidsApp", "core"));
            modelResourceService.createModel(workspace, request(ModelType.app, "aidsWorkApp", "work"));
            ModelCreateRequest processRequest = request(ModelType.bpmn, "aidsProcess", null);
            // This palette key is the only process palette definition the palette test expects.
            processRequest.setPaletteDefinitionKey("flowable-core-process-palette");
            Model process = modelResourceService.createModel(app, processRequest);
            Model query = modelResourceService.createModel(app, request(ModelType.query, "aidsQuery", null));
            modelResourceService.createModel(app, request(ModelType.dataObject, "aidsOrder", null));
            Model customer = modelResourceService.createModel(app, request(ModelType.dataObject, "aidsCustomer", null));
            Model rest = modelResourceService.createModel(app, request(ModelType.service, "aidsRest", null));
            // The process gets an SVG but no PNG thumbnail, so its thumbnail answer falls back to
            // the SVG.
            modelService.createModelUpdateBuilder().modelId(process.getId()).svg("<svg/>").updateUserId("admin").update();
            // The query gets a PNG-style thumbnail and a template with one mandatory status
            // parameter, which the data-table-parameters check reads as required.
            modelService.createModelUpdateBuilder().modelId(query.getId()).thumbnail(new byte[] { (byte) 0x89, 'P', 'N', 'G' })
                    .content("{\"type\":\"template\",\"parameters\":{\"status\":{\"type\":\"string\",\"mandatory\":true}}}").updateUserId("admin").update();
            // aidsCustomer's single email field is what the related-data listing returns for it.
            modelService.createModelUpdateBuilder().modelId(customer.getId())
                    .content("{\"fieldMappings\":[{\"name\":\"email\",\"type\":\"string\"}]}").updateUserId("admin").update();
            modelService.createModelUpdateBuilder().modelId(rest.getId()).content("{\"type\":\"rest\"}").updateUserId("admin").update();
            // aidsNode has a DATA-OBJECT field pointing back to aidsNode itself, for the
            // self-reference test.
            Model node = modelResourceService.createModel(app, request(ModelType.dataObject, "aidsNode", null));
            modelService.createModelUpdateBuilder().modelId(node.getId())
                    .content("{\"fieldMappings\":[{\"name\":\"parent\",\"type\":\"DATA-OBJECT\",\"dataObjectModelKey\":\"aidsNode\"}]}").updateUserId("admin").update();
            created = true;
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    @Test
    void modelingConfigurationListsTheExpressionFunctionsTypesAndBeans() throws Exception {
        JsonNode configuration = json(call(HttpMethod.GET, APP + "/modeling-configuration", null));
        assertThat(configuration.path("primaryLanguage").asText()).isNotEmpty();
        JsonNode expressions = configuration.path("expressions");
        assertThat(expressions.path("functionDelegates").findValuesAsText("name")).contains("get", "equals", "greaterThan");
        assertThat(expressions.path("types").findValuesAsText("id")).contains("execution", "task");
        // containsExactly fixes both the set and the order of the three beans for a core-category
        // app.
        assertThat(expressions.path("beans").findValuesAsText("name")).containsExactly("execution", "planItemInstance", "task");

        // an app of the work palette category also offers its own app bean
        JsonNode workBeans = json(call(HttpMethod.GET, "/workspaces/aidsWorkspace/apps/aidsWorkApp/modeling-configuration", null)).path("expressions").path("beans");
        assertThat(workBeans.findValuesAsText("name")).containsExactly("execution", "planItemInstance", "task", "flowApp");
        // The fourth bean, flowApp, points at the work app's own key.
        assertThat(workBeans.get(3).path("referenceScopeKey").asText()).isEqualTo("aidsWorkApp");
    }

    @Test
    void paletteGivesCategoriesDefinitionsIconsAndTranslations() throws Exception {
        assertThat(json(call(HttpMethod.GET, "/workspaces/aidsWorkspace/palette-categories", null)).findValuesAsText("key")).contains("core", "work");
        // Only the one process palette definition is offered for bpmn models in this app.
        assertThat(json(call(HttpMethod.GET, APP + "/models/bpmn/palette-definitions", null)).findValuesAsText("key"))
                .containsExactly("flowable-core-process-palette");
        String palette = APP + "/models/bpmn/aidsProcess/palette";
        assertThat(json(call(HttpMethod.GET, palette, null)).path("presentations").findValuesAsText("id")).contains("userTask");
        // the presentation type is matched in any case
        assertThat(call(HttpMethod.GET, palette + "/presentation/userTask/ICON", null)).startsWith("200 <svg");
        // The base64 variant returns a data URI text instead of the raw SVG.
        assertThat(call(HttpMethod.GET, palette + "/presentation/userTask/base64Icon", null)).startsWith("200 data:image/svg;base64,");
        // The German translation is read by JSON pointer, e.g. property.documentation.title gives
        // Dokumentation.
        assertThat(json(call(HttpMethod.GET, palette + "/translations/de", null)).at("/property/documentation/title").asText()).isEqualTo("Dokumentation");
    }

    @Test
    void thumbnailIsThePngElseTheSvg() {
        assertThat(call(HttpMethod.GET, "/workspaces/aidsWorkspace/models/query/aidsQuery/thumbnail", null)).isEqualTo("200 \u0089PNG");
        assertThat(call(HttpMethod.GET, APP + "/models/bpmn/aidsProcess/thumbnail", null)).isEqualTo("200 <svg/>");
        assertThat(call(HttpMethod.GET, APP + "/models/service/aidsRest/thumbnail", null)).isEqualTo("404 ");
    }

    @Test
    void dataObjectIsLinkedToAServiceModelAndUnlinked() throws Exception {
        // aidsOrder is linked to the aidsRest service model and given one DATA-OBJECT field that
        // refers to aidsCustomer.
        Map<String, Object> content = Map.of("referencedServiceDefinitionModelKey", "aidsRest",
                "fieldMappings", new Object[] { Map.of("name", "customer", "type", "DATA-OBJECT", "dataObjectModelKey", "aidsCustomer") });
        assertThat(json(call(HttpMethod.POST, APP + "/models/dataObject/aidsOrder/service", Map.of("content", content))).at("/content/referencedServiceDefinitionModelKey").asText())
                .isEqualTo("aidsRest");
        // Linking aidsCustomer to the same service model is refused with 403, because aidsRest is
        // already linked to aidsOrder.
        assertThat(call(HttpMethod.POST, APP + "/models/dataObject/aidsCustomer/service", Map.of("content", Map.of("referencedServiceDefinitionModelKey", "aidsRest"))))
                .startsWith("403").contains("already linked to aidsOrder");

        // The service model's data-object fields are those of aidsOrder. includeRelatedData adds
        // aidsCustomer's own fields under relatedDataObjects.
        JsonNode fields = json(call(HttpMethod.GET, APP + "/models/service/aidsRest/dataObject/fields?includeRelatedData=true", null));
        assertThat(fields.path("fields").findValuesAsText("name")).containsExactly("customer");
        assertThat(fields.at("/relatedDataObjects/aidsCustomer/fields").findValuesAsText("name")).containsExactly("email");

        // Deleting the link with empty content leaves empty content. The service model afterwards
        // answers 400 because it is no longer linked.
        assertThat(json(call(HttpMethod.DELETE, APP + "/models/dataObject/aidsOrder/service", Map.of("content", Map.of()))).path("content").size()).isZero();
        assertThat(call(HttpMethod.GET, APP + "/models/service/aidsRest/dataObject", null)).startsWith("400").contains("is not linked to a data object model");
    }

    @Test
    void dataObjectRelatedToItselfIsNotItsOwnRelatedObject() throws Exception {
        JsonNode fields = json(call(HttpMethod.GET, APP + "/models/dataObject/aidsNode/fields?includeRelatedData=true", null));
        assertThat(fields.path("fields").findValuesAsText("name")).containsExactly("parent");
        assertThat(fields.path("relatedDataObjects").has("aidsNode")).isFalse();
    }

    @Test
    void queryTemplateIsPreviewedWithThePayloadAndParametersAreListed() throws Exception {
        String preview = APP + "/models/query/aidsQuery/template-preview";
        // The template uses FreeMarker syntax: the payload ids [1, 2] are listed with a comma
        // between items, giving "1,2" after the current-user text.
        JsonNode result = json(call(HttpMethod.POST, preview, Map.of("content", "${currentUserId}: <#list ids as id>${id}<#sep>,</#list>", "payload", Map.of("ids", new int[] { 1, 2 }))));
        assertThat(result.path("previewResult").asText()).isEqualTo("acme.user: 1,2");
        // An undefined variable still returns a body, with processingFailed set to true instead of
        // an error status.
        assertThat(json(call(HttpMethod.POST, preview, Map.of("content", "${missing}"))).path("processingFailed").asBoolean()).isTrue();

        JsonNode parameters = json(call(HttpMethod.GET, APP + "/models/query/aidsQuery/data-table-parameters", null));
        // The first input parameter comes from the mandatory status parameter written in setup.
        assertThat(parameters.path("inputParameters").get(0).path("required").asBoolean()).isTrue();
    }

    @Test
    void queryWithAnUntypedAggregationAndAnUnnamedParameterIsValidated() throws Exception {
        // The aggregation has no type and the input parameter has a label but no name. The answer
        // is still 200, and the single problem reported is inputParameterWithoutMembers.
        Map<String, Object> query = Map.of("configuration", Map.of("aggregationDefinitions", new Object[] { Map.of("variableName", "amount") },
                "filterDefinition", Map.of("inputParameters", new Object[] { Map.of("label", "Status") })));
        String validation = call(HttpMethod.POST, APP + "/models/query/aidsQuery/validate", query);
        assertThat(validation).startsWith("200");
        assertThat(json(validation).findValuesAsText("problemId")).containsExactly("inputParameterWithoutMembers");
    }

    @Test
    void openApiUploadIsLicensedAndGeneratesAServiceModel() {
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // ByteArrayResource has no filename by default; overriding getFilename makes the part go
        // out as a file upload named orders.yaml.
        parts.add("file", new ByteArrayResource(OPEN_API.getBytes()) {
            @Override
            public String getFilename() {
                return "orders.yaml";
            }
        });
        // The licensed upload handler stops at the licence check with 500.
        assertThat(call(HttpMethod.POST, APP + "/generate/openapi", parts)).startsWith("500").contains("No Flowable license found");

        // what the handler does after the licence check with a .yaml upload
        OpenApiGeneratorSettings settings = new OpenApiGeneratorSettings();
        // Both the service model and the data dictionary must be switched on for the response to
        // carry both parts checked below.
        settings.getService().setGenerate(true);
        settings.getDataDictionary().setGenerate(true);
        ModelGeneratorResponse response = new OpenApiModelGenerator(objectMapper).generateForOpenApiSource(settings, OPEN_API);
        // The base URL comes from the spec's single server entry, and the one operation key comes
        // from its operationId.
        assertThat(response.getService().path("config").path("baseUrl").asText()).isEqualTo("http://orders.test");
        assertThat(response.getService().path("operations").findValuesAsText("key")).containsExactly("getOrder");
        assertThat(response.getDataDictionary().at("/types/Order/properties/id/required").asBoolean()).isTrue();
    }

    /**
     * paletteCategory is only given for app models; the other models pass null.
     */
    protected static ModelCreateRequest request(ModelType type, String key, String paletteCategory) {
        ModelCreateRequest request = new ModelCreateRequest();
        request.setType(type);
        request.setKey(key);
        request.setName(key);
        request.setPaletteDefinitionCategory(paletteCategory);
        return request;
    }

    protected JsonNode json(String response) throws Exception {
        // Drops everything up to the first space, e.g. "200 {...}" becomes "{...}" before parsing.
        return objectMapper.readTree(response.substring(response.indexOf(' ') + 1));
    }

    /**
     * The response status and body, e.g. "200 {...}"; a map body goes as JSON, a multi-value map as multipart.
     */
    protected String call(HttpMethod method, String path, Object body) {
        // Every path is relative to /design-api, and every call carries the admin's Basic
        // credentials.
        RestClient.RequestBodySpec request = RestClient.create("http://localhost:" + port + "/design-api").method(method).uri(path)
                .headers(headers -> headers.setBasicAuth("admin", "test"));
        // The multi-value map is checked first because it is also a Map and would otherwise be
        // sent as JSON.
        if (body instanceof LinkedMultiValueMap) {
            request.contentType(MediaType.MULTIPART_FORM_DATA).body(body);
        } else if (body != null) {
            // Converted through the test's ObjectMapper and sent as JSON text; arrays and nested
            // maps become JSON arrays and objects.
            request.contentType(MediaType.APPLICATION_JSON).body(objectMapper.valueToTree(body).toString());
        }
        // exchange hands back the response of any status without throwing. ISO-8859-1 maps each
        // byte to one character, so binary bodies come through unchanged.
        return request.exchange((httpRequest, response) -> response.getStatusCode().value() + " "
                + new String(response.getBody().readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1));
    }
}
