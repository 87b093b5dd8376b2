/*
 * Base for controllers that proxy tutorial calls to a remote server, with subclasses passing paths
 * relative to the configured tutorial base URL. The helpers build an HttpRequest, serialize any
 * JSON body with the injected ObjectMapper and hand it to executeRequest. executeRequest runs the
 * license check, calls the configuration's remote HTTP client and turns the status into parsed
 * JSON, null or an exception.
 */
package com.jalvibex.design.rest.service.api.tutorial;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.license.FlowableProduct;
import com.jalvibex.license.LicenseCheckService;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.http.common.api.HttpHeaders;
import org.flowable.http.common.api.HttpRequest;
import org.flowable.http.common.api.HttpResponse;
import org.flowable.http.common.api.client.FlowableHttpClient;

public abstract class AbstractTutorialResource {

    protected DesignEngineConfiguration configuration;
    protected ObjectMapper objectMapper;
    protected LicenseCheckService licenseCheckService;

    public AbstractTutorialResource(DesignEngineConfiguration configuration, ObjectMapper objectMapper,
        LicenseCheckService licenseCheckService) {
        this.configuration = configuration;
        this.objectMapper = objectMapper;
        this.licenseCheckService = licenseCheckService;
    }

    /**
     * GET requests carry no headers and no body.
     */
    protected JsonNode executeGet(String url) {
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setUrl(getServerUrl() + url);

        return executeRequest(request);
    }

    protected JsonNode executePost(String url, JsonNode body) {
        return executeMethod(url, "POST", body);
    }

    protected JsonNode executePut(String url, JsonNode body) {
        return executeMethod(url, "PUT", body);
    }

    /**
     * An empty HttpHeaders is attached in every case, but Content-Type and a body are set only
     * when body is non-null; a tutorial start, for example, sends neither.
     */
    protected JsonNode executeMethod(String url, String method, JsonNode body) {
        HttpRequest request = new HttpRequest();
        request.setMethod(method);
        request.setUrl(getServerUrl() + url);

        HttpHeaders httpHeaders = new HttpHeaders();
        request.setHttpHeaders(httpHeaders);
        try {
            if (body != null) {
                httpHeaders.add("Content-Type", "application/json");
                request.setBody(objectMapper.writeValueAsString(body));
            }
        } catch (JsonProcessingException e) {
            throw new FlowableException("Failed to convert external request body to JSON", e);
        }

        return executeRequest(request);
    }

    protected JsonNode executeRequest(HttpRequest request) {
        // Checked on every proxied request, before the HTTP client is fetched.
        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });

        FlowableHttpClient httpClient = configuration.getRemoteFlowableHttpClient();
        HttpResponse httpResponse = httpClient.prepareRequest(request).call();
        // 200 and 201 are parsed as JSON, and 204 yields null so the controller answers with an
        // empty body. Every other status, including other 2xx codes such as 202, throws with the
        // code in the message.
        if (httpResponse.getStatusCode() == 200 || httpResponse.getStatusCode() == 201) {
            try {
                return objectMapper.readTree(httpResponse.getBody());
            } catch (JsonProcessingException e) {
                throw new FlowableException("Failed to convert response from Flowable to appropriate class", e);
            }

        } else if (httpResponse.getStatusCode() == 204) {
            return null;
        } else {
            throw new FlowableException(
                "Failed to fetch information from Flowable Work with status code " + httpResponse.getStatusCode());
        }
    }

    /**
     * Read from configuration on each call and prefixed directly to the relative path, so
     * "tenants/t1/..." is appended with no separator added.
     */
    private String getServerUrl() {
        return configuration.getRemoteWorkProperties().determineBaseTutorialUrl();
    }
}
