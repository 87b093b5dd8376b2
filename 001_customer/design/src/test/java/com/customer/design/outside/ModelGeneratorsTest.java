package com.customer.design.outside;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.customer.stubs.salesforce.SalesforceServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.rest.service.api.model.generator.EntityInfoResponse;
import com.jalvibex.design.rest.service.api.model.generator.ModelGeneratorResponse;
import com.jalvibex.design.rest.service.api.model.generator.openapi.OpenApiGeneratorSettings;
import com.jalvibex.design.rest.service.api.model.generator.openapi.OpenApiModelGenerator;
import com.jalvibex.design.rest.service.api.model.generator.salesforce.SalesforceConnectionService;
import com.jalvibex.design.rest.service.api.model.generator.salesforce.SalesforceGeneratorSettings;
import com.sun.net.httpserver.HttpServer;

import org.flowable.common.engine.api.FlowableIllegalStateException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestClient;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Models generated from an OpenAPI spec fetched from a URL and from Salesforce objects,
 * both answered by the Salesforce stand-in (stubs/salesforce). Without a licence the REST calls
 * refuse; the generation is tried on the code their handlers call after the licence check.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ModelGeneratorsTest {

    static HttpServer salesforce;
    static String salesforceUrl;

    @LocalServerPort
    int port;

    @Autowired
    ObjectMapper objectMapper;

    @Autowired
    @Qualifier("designServlet")
    ServletRegistrationBean<DispatcherServlet> designServlet;

    @BeforeAll
    static void startSalesforce() throws Exception {
        salesforce = SalesforceServer.start(0);
        salesforceUrl = "http://localhost:" + salesforce.getAddress().getPort();
    }

    @AfterAll
    static void stopSalesforce() {
        salesforce.stop(0);
    }

    @Test
    void generatesAServiceModelFromAnOpenApiUrl() {
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("url", salesforceUrl + "/openapi.json");
        assertThat(post("/workspaces/any/apps/any/generate/openapi", MediaType.MULTIPART_FORM_DATA, parts)).startsWith("500").contains("No Flowable license found");

        OpenApiGeneratorSettings settings = new OpenApiGeneratorSettings();
        settings.getService().setGenerate(true);
        settings.getDataDictionary().setGenerate(true);
        ModelGeneratorResponse response = new OpenApiModelGenerator(objectMapper).generateForOpenApiUrl(settings, salesforceUrl + "/openapi.json");
        JsonNode service = response.getService();

        assertThat(service.path("name").asText()).isEqualTo("Salesforce Describe");
        assertThat(service.path("config").path("baseUrl").asText()).isEqualTo(salesforceUrl);
        assertThat(service.path("operations").findValuesAsText("key")).contains("describeGlobal", "describeSObject");
        assertThat(service.path("generatorInfo").path("sourceUrl").asText()).isEqualTo(salesforceUrl + "/openapi.json");
        assertThat(response.getDataDictionary().path("types").path("SObject").path("properties").path("name").path("required").asBoolean()).isTrue();
    }

    @Test
    void marksRequiredRequestBodyPropertiesAsRequiredInputParameters() {
        String spec = "{\"openapi\":\"3.0.3\",\"info\":{\"title\":\"Orders\",\"version\":\"1\"},\"paths\":{\"/orders\":{\"post\":{"
                + "\"operationId\":\"createOrder\",\"requestBody\":{\"content\":{\"application/json\":{\"schema\":{\"type\":\"object\",\"required\":[\"customer\"],"
                + "\"properties\":{\"customer\":{\"type\":\"string\"},\"note\":{\"type\":\"string\"}}}}}},\"responses\":{\"201\":{\"description\":\"created\"}}}}}}";
        OpenApiGeneratorSettings settings = new OpenApiGeneratorSettings();
        settings.getService().setGenerate(true);
        JsonNode inputs = new OpenApiModelGenerator(objectMapper).generateForOpenApiSource(settings, spec).getService().path("operations").get(0).path("inputParameters");

        assertThat(inputs.findValuesAsText("name")).containsExactly("customer", "note");
        assertThat(inputs.findValuesAsText("required")).containsExactly("true", "false");
    }

    @Test
    void generatesFromAnOpenApiSpecWithoutComponentSchemas() {
        String spec = "{\"openapi\":\"3.0.3\",\"info\":{\"title\":\"Ping\",\"version\":\"1\"},\"paths\":{\"/ping\":{\"get\":{\"operationId\":\"ping\","
                + "\"responses\":{\"200\":{\"description\":\"pong\",\"content\":{\"application/json\":{\"schema\":{\"type\":\"string\"}}}}}}}}}";
        OpenApiGeneratorSettings settings = new OpenApiGeneratorSettings();
        settings.getService().setGenerate(true);
        settings.getDataDictionary().setGenerate(true);
        ModelGeneratorResponse response = new OpenApiModelGenerator(objectMapper).generateForOpenApiSource(settings, spec);

        assertThat(response.getService().path("operations").findValuesAsText("key")).containsExactly("ping");
        assertThat(response.getDataDictionary().path("types").isEmpty()).isTrue();
    }

    @Test
    void listsTheSalesforceObjectsToGenerateFrom() {
        SalesforceGeneratorSettings settings = new SalesforceGeneratorSettings();
        settings.setBaseUrl(salesforceUrl);
        settings.setAccessToken(SalesforceServer.ACCESS_TOKEN);
        settings.setsObjectName("Account");
        assertThat(post("/workspaces/any/apps/any/generate/salesforce/describe", MediaType.APPLICATION_JSON, settings)).startsWith("500")
                .contains("No Flowable license found");

        // the REST beans live in the servlet's own context, built on its first request
        SalesforceConnectionService salesforceConnectionService = designServlet.getServlet().getWebApplicationContext()
                .getBean(SalesforceConnectionService.class);
        assertThat(salesforceConnectionService.listSObjects(settings).getEntities()).extracting(EntityInfoResponse::getEntityName)
                .containsExactly("Account", "Contact");

        settings.setAccessToken("expired");
        assertThatThrownBy(() -> salesforceConnectionService.listSObjects(settings)).isInstanceOf(FlowableIllegalStateException.class)
                .hasMessageContaining("401 UNAUTHORIZED").hasMessageContaining("Session expired or invalid");
    }

    protected String post(String path, MediaType contentType, Object body) {
        return RestClient.create("http://localhost:" + port + "/design-api").post().uri(path)
                .headers(headers -> headers.setBasicAuth("admin", "test"))
                .contentType(contentType)
                .body(body instanceof LinkedMultiValueMap ? body : objectMapper.valueToTree(body).toString())
                .exchange((request, response) -> response.getStatusCode().value() + " " + new String(response.getBody().readAllBytes()));
    }
}
