/*
 * Relays a JSON body to the remote service registry's invoke-service endpoint after a license
 * check, sending it through the engine configuration's remote HTTP client. It returns the parsed
 * reply together with the remote status code.
 */
package com.jalvibex.design.rest.service.api.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.license.FlowableProduct;
import com.jalvibex.license.LicenseCheckService;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.http.common.api.HttpHeaders;
import org.flowable.http.common.api.HttpRequest;
import org.flowable.http.common.api.HttpResponse;
import org.flowable.http.common.api.client.FlowableHttpClient;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;

public class InvokeServiceService {

    protected final DesignEngineConfiguration configuration;
    protected final LicenseCheckService licenseCheckService;

    public InvokeServiceService(DesignEngineConfiguration configuration, LicenseCheckService licenseCheckService) {
        this.configuration = configuration;
        this.licenseCheckService = licenseCheckService;
    }

    public ResponseEntity<JsonNode> invokeService(String body) {
        // Runs before the request is built, so a failing license check means no remote call is
        // made.
        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });

        FlowableHttpClient httpClient = configuration.getRemoteFlowableHttpClient();

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setMethod("POST");
        // Plain concatenation with no separator: a base URL ending in "/registry/" gives
        // ".../registry/invoke-service", so the slash has to come from the base.
        httpRequest.setUrl(
            configuration.getRemoteWorkProperties().determineBaseServiceRegistryUrl() + "invoke-service"
        );
        httpRequest.setBody(body);

        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        httpRequest.setHttpHeaders(headers);

        HttpResponse response = httpClient.prepareRequest(httpRequest).call();

        try {
            // The remote status is passed through unchanged, errors included.
            // HttpStatusCode.valueOf rejects codes outside 100 to 999, and a body that isn't JSON
            // becomes a FlowableException.
            return new ResponseEntity<>(configuration.getObjectMapper().readTree(response.getBody()),
                HttpStatusCode.valueOf(response.getStatusCode()));
        } catch (JsonProcessingException e) {
            throw new FlowableException("Error while retrieving service registry data", e);
        }
    }
}
