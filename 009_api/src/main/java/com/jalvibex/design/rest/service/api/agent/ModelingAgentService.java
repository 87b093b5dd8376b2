/*
 * Sends a JSON request body to a remote agent endpoint over HTTP and turns the reply into a Spring
 * response that carries the remote status code. executeOperation first runs the license check for
 * the AI connector product. It then builds a POST request to the configured base agent URL with
 * "invoke-agent" appended and sends it through the engine's remote HTTP client. The reply body is
 * parsed with the engine's ObjectMapper, and an empty reply is replaced by a small JSON object
 * that describes the status and reason.
 */
package com.jalvibex.design.rest.service.api.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.license.FlowableProduct;
import com.jalvibex.license.LicenseCheckService;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.http.common.api.HttpHeaders;
import org.flowable.http.common.api.HttpRequest;
import org.flowable.http.common.api.HttpResponse;
import org.flowable.http.common.api.client.FlowableHttpClient;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;

public class ModelingAgentService {

    protected final DesignEngineConfiguration configuration;
    protected final LicenseCheckService licenseCheckService;

    public ModelingAgentService(DesignEngineConfiguration configuration,
                                LicenseCheckService licenseCheckService) {
        this.configuration = configuration;
        this.licenseCheckService = licenseCheckService;
    }

    public ResponseEntity<JsonNode> executeOperation(String body) {

        // Runs before any request is built, so an unlicensed installation never contacts the
        // remote endpoint.
        licenseCheckService.executeLicenseCheck(new FlowableProduct[]{
                DesignFlowableProduct.AI_CONNECTOR
        });

        FlowableHttpClient httpClient = configuration.getRemoteFlowableHttpClient();

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setMethod("POST");
        // Plain string concatenation, so the base URL must end with a path separator: a base
        // ending in "/" yields base + "invoke-agent", while a base without one merges the segment
        // into its last path part.
        httpRequest.setUrl(configuration.getRemoteWorkProperties().determineBaseAgentUrl() + "invoke-agent");

        httpRequest.setBody(body);

        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");

        httpRequest.setHttpHeaders(headers);

        // The call sits outside the try block, so exceptions from the HTTP client propagate
        // unwrapped; only parsing and status mapping are wrapped below.
        HttpResponse response = httpClient.prepareRequest(httpRequest).call();
        try {
            // isNotEmpty treats both null and "" as empty; a whitespace-only body still goes to
            // readTree.
            if (StringUtils.isNotEmpty(response.getBody())) {


                return new ResponseEntity<>(configuration.getObjectMapper().readTree(response.getBody()),
                        HttpStatusCode.valueOf(response.getStatusCode()));

            } else {

                ObjectNode objectNode = configuration.getObjectMapper().createObjectNode();
                // For example, status 204 with reason "No Content" produces "received empty
                // response with status code 204 and message No Content".
                objectNode.put("plainTextInvocationResult", "received empty response with status code " + response.getStatusCode()
                        + " and message " + response.getReason());

                return new ResponseEntity<JsonNode>(objectNode, HttpStatusCode.valueOf(response.getStatusCode()));
            }
        } catch (Exception e) {
            // Covers a reply that is not valid JSON and a status code that HttpStatusCode.valueOf
            // rejects (outside 100–999); the original exception is kept as the cause.
            throw new FlowableException("Error while retrieving agent data", e);
        }

    }
}
