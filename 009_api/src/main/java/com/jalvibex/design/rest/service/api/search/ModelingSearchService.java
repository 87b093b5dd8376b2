/*
 * Turns a ModelingSearchRequest into a JSON POST to the remote platform's search API and returns
 * the parsed response. After the DESIGN license check, it builds the body with the injected
 * ObjectMapper, picks the endpoint from the request's source index, sends the call with the
 * configuration's HTTP client, and parses the reply with the configuration's ObjectMapper. The
 * steps run in that order, so a bad source index is only detected after the body has been
 * serialized, but still before any network call.
 */
package com.jalvibex.design.rest.service.api.search;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.license.LicenseCheckService;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.http.common.api.HttpHeaders;
import org.flowable.http.common.api.HttpRequest;
import org.flowable.http.common.api.HttpResponse;
import org.flowable.http.common.api.client.FlowableHttpClient;

public class ModelingSearchService {

    protected final DesignEngineConfiguration configuration;
    protected final LicenseCheckService licenseCheckService;
    protected final ObjectMapper objectMapper;

    public ModelingSearchService(DesignEngineConfiguration configuration, LicenseCheckService licenseCheckService, ObjectMapper objectMapper) {
        this.configuration = configuration;
        this.licenseCheckService = licenseCheckService;
        this.objectMapper = objectMapper;
    }

    public JsonNode executeSearch(ModelingSearchRequest modelingSearchRequest) {

        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        FlowableHttpClient httpClient = configuration.getRemoteFlowableHttpClient();

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setMethod("POST");

        ObjectNode objectNode = objectMapper.createObjectNode();
        objectNode.set("queryModel", modelingSearchRequest.getQueryModel());
        // putPOJO stores the params object as is; it becomes JSON only when the node is written
        // below, so its serialization follows the injected mapper's settings.
        objectNode.putPOJO("queryParams", modelingSearchRequest.getQueryParams());
        objectNode.put("sort", modelingSearchRequest.getSort());
        objectNode.put("order", modelingSearchRequest.getOrder());

        try {
            // Serialization errors, for example from queryParams, are wrapped in FlowableException
            // before any request is sent.
            httpRequest.setBody(objectMapper.writeValueAsString(objectNode));
        } catch (JsonProcessingException e) {
            throw new FlowableException("Failed to convert request body", e);
        }

        httpRequest.setHttpHeaders(HttpHeaders.parseFromString("Content-Type: application/json"));

        // Maps the source index to the matching query endpoint suffix on the platform
        String requestUrl = switch (modelingSearchRequest.getSourceIndex()) {
            case "case-instances" -> "case-instances";
            // The only renamed case: "work" maps to "work-instances", while the other three values
            // pass through unchanged.
            case "work" -> "work-instances";
            case "process-instances" -> "process-instances";
            case "tasks" -> "tasks";
            // Any other value, including a different letter case such as "Tasks", is rejected; a
            // null source index throws NullPointerException from the switch itself.
            default -> throw new FlowableIllegalArgumentException("Unsupported source index: " + modelingSearchRequest.getSourceIndex());
        };

        // Example: source index "work" gives base + "search/query-work-instances"; as with the
        // flows service, the base must end in "/".
        httpRequest.setUrl(configuration.getRemoteWorkProperties().determineBasePlatformUrl() + "search" + "/query-" + requestUrl);

        HttpResponse response = httpClient.prepareRequest(httpRequest).call();

        // Unlike the flows service, any 2xx status is accepted, so 201 or 204 also count as
        // success.
        if (response.getStatusCode() < 200 || response.getStatusCode() >= 300) {
            throw new FlowableException("Search request failed with status " + response.getStatusCode());
        }

        try {
            return configuration.getObjectMapper().readTree(response.getBody());
        } catch (JsonProcessingException e) {
            throw new FlowableException("Error while retrieving ABBYY skills data", e);
        }

    }

}
