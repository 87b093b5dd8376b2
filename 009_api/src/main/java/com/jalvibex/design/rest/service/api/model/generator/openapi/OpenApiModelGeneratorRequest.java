/*
 * Input for the OpenAPI model generator: the settings, plus the spec given as a URL, a YAML string
 * or a parsed JSON object.
 */
package com.jalvibex.design.rest.service.api.model.generator.openapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;

public class OpenApiModelGeneratorRequest {

    protected OpenApiGeneratorSettings generatorSettings;
    /**
     * Held as a parsed Jackson object, whereas the YAML and the URL stay plain strings.
     */
    protected ObjectNode openApiJson;
    protected String openApiYml;
    protected String openApiUrl;

    public OpenApiGeneratorSettings getGeneratorSettings() {
        return generatorSettings;
    }

    public void setGeneratorSettings(OpenApiGeneratorSettings generatorSettings) {
        this.generatorSettings = generatorSettings;
    }

    public ObjectNode getOpenApiJson() {
        return openApiJson;
    }

    public void setOpenApiJson(ObjectNode openApiJson) {
        this.openApiJson = openApiJson;
    }

    public String getOpenApiYml() {
        return openApiYml;
    }

    public void setOpenApiYml(String openApiYml) {
        this.openApiYml = openApiYml;
    }

    public String getOpenApiUrl() {
        return openApiUrl;
    }

    public void setOpenApiUrl(String openApiUrl) {
        this.openApiUrl = openApiUrl;
    }

    /**
     * Passes when at least one source is present. The URL and YAML count as missing only when null
     * or empty, so a blank " " still passes, and the JSON object counts as missing only when null.
     */
    public void validate() {
        if (StringUtils.isEmpty(getOpenApiUrl())
        && getOpenApiJson() == null
        && StringUtils.isEmpty(getOpenApiYml())) {
            throw new FlowableIllegalArgumentException("Missing OpenApi URL or yaml or json payload for generator.");
        }
    }

}
