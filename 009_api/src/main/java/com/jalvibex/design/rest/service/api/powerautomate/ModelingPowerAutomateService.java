/*
 * Fetches Power Automate flow data from the remote platform over HTTP for the REST resource. Both
 * methods follow the same sequence: run the POWER_AUTOMATE license check, take the remote HTTP
 * client and base URL from the shared DesignEngineConfiguration, send a GET to a path under
 * ENDPOINT_FLOWS, require status 200, and parse the body into a JsonNode with the configuration's
 * ObjectMapper. Nothing is cached between calls, so each request reaches the remote platform.
 */
package com.jalvibex.design.rest.service.api.powerautomate;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.license.LicenseCheckService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.http.common.api.HttpRequest;
import org.flowable.http.common.api.HttpResponse;
import org.flowable.http.common.api.client.FlowableHttpClient;

public class ModelingPowerAutomateService {

    /**
     * Appended straight to the base platform URL with no separator, so the base must end in "/": a
     * base ending "/api/" gives ".../api/power-automate/flows".
     */
    public static final String ENDPOINT_FLOWS = "power-automate/flows";

    protected DesignEngineConfiguration configuration;
    protected final LicenseCheckService licenseCheckService;

    public ModelingPowerAutomateService(DesignEngineConfiguration configuration, LicenseCheckService licenseCheckService) {
        this.configuration = configuration;
        this.licenseCheckService = licenseCheckService;
    }

    public JsonNode findFlows(String searchText) {

        // Runs before any HTTP work, so a failed license check never reaches the remote platform.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.POWER_AUTOMATE);

        FlowableHttpClient httpClient = configuration.getRemoteFlowableHttpClient();

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setMethod("GET");

        String url = configuration.getRemoteWorkProperties().determineBasePlatformUrl() + ENDPOINT_FLOWS;

        // A null or empty search text sends no query parameter at all. "a b&c" is sent as
        // "a%20b%26c": the HTTP client would send a "+" as a literal plus.
        if (searchText != null && !searchText.isEmpty()) {
            url += "?searchText=" + URLEncoder.encode(searchText, StandardCharsets.UTF_8).replace("+", "%20");
        }

        httpRequest.setUrl(url);

        HttpResponse response = httpClient.prepareRequest(httpRequest).call();

        // Only exactly 200 counts as success; a 204 or any other 2xx status is reported as a
        // failure too.
        if (response.getStatusCode() != 200) {
            throw new FlowableException("Failed to call Flowable Work for flows with status code: " + response.getStatusCode());
        }

        try {
            // A body that is not valid JSON surfaces as a FlowableException with the parse error
            // as its cause.
            return configuration.getObjectMapper().readTree(response.getBody());
        } catch (JsonProcessingException e) {
            throw new FlowableException("Error while retrieving Power Automate Desktop Flows", e);
        }

    }

    public JsonNode getFlow(String id) {

        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.POWER_AUTOMATE);

        FlowableHttpClient httpClient = configuration.getRemoteFlowableHttpClient();

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setMethod("GET");

        // The id is URL-encoded so characters such as "/" become "%2F" and cannot add path
        // segments: an id "a/b" requests ENDPOINT_FLOWS + "/a%2Fb".
        String url = configuration.getRemoteWorkProperties().determineBasePlatformUrl() + ENDPOINT_FLOWS + "/" + URLEncoder.encode(id, StandardCharsets.UTF_8);

        httpRequest.setUrl(url);

        HttpResponse response = httpClient.prepareRequest(httpRequest).call();

        if (response.getStatusCode() != 200) {
            throw new FlowableException("Failed to call Flowable Work for flows with status code: " + response.getStatusCode());
        }

        try {
            return configuration.getObjectMapper().readTree(response.getBody());
        } catch (JsonProcessingException e) {
            throw new FlowableException("Error while retrieving Power Automate Desktop Flows", e);
        }

    }

}
