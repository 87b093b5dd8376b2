/*
 * Fetches ABBYY skill data from the remote platform over HTTP and returns it as Jackson trees.
 * Both public methods follow the same path: license check, a GET request built from the configured
 * base platform URL, status validation, then parsing the body with the configuration's
 * ObjectMapper. getSkill additionally rewrites the skill's nested fields into a flat list with
 * dotted names.
 */
package com.jalvibex.design.rest.service.api.abbyy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.util.RemoteFlowableUtils;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.license.LicenseCheckService;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.http.common.api.HttpRequest;
import org.flowable.http.common.api.HttpResponse;
import org.flowable.http.common.api.client.FlowableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class handling the Abbyy skill requests against the remote platform.
 */
public class ModelingAbbyyService {

    /**
     * Supplies the HTTP client, the remote base URL and the ObjectMapper for every request.
     */
    protected final DesignEngineConfiguration configuration;
    protected final LicenseCheckService licenseCheckService;
    private static final Logger LOGGER = LoggerFactory.getLogger(ModelingAbbyyService.class);

    public ModelingAbbyyService(DesignEngineConfiguration configuration, LicenseCheckService licenseCheckService) {
        this.configuration = configuration;
        this.licenseCheckService = licenseCheckService;
    }
    
    public JsonNode getSkills() {
        // The license check comes first, before the client or the request is built.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.ABBY);
        FlowableHttpClient httpClient = configuration.getRemoteFlowableHttpClient();
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setMethod("GET");
        // The path is appended without a separator, so a base URL ending in a slash, such as .../,
        // yields .../abbyy/skills.
        httpRequest.setUrl(configuration.getRemoteWorkProperties().determineBasePlatformUrl() + "abbyy/skills");

        HttpResponse response = httpClient.prepareRequest(httpRequest).call();
        // Validation precedes parsing, so an error response becomes a FlowableException instead of
        // being returned as skill data.
        validateResponse(response);

        try {
            return configuration.getObjectMapper().readTree(response.getBody());
        } catch (JsonProcessingException e) {
            throw new FlowableException("Error while retrieving ABBYY skills data", e);
        }
    }

    public JsonNode getSkill(String skillId) {
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.ABBY);
        FlowableHttpClient httpClient = configuration.getRemoteFlowableHttpClient();
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setMethod("GET");
        // skillId is concatenated as given, with no encoding.
        httpRequest.setUrl(configuration.getRemoteWorkProperties().determineBasePlatformUrl() + "abbyy/skills/" + skillId);

        HttpResponse response = httpClient.prepareRequest(httpRequest).call();
        validateResponse(response);

        try {
            // The cast requires the body to be a JSON object; flattening then edits that same tree
            // in place before it is returned.
            ObjectNode body = (ObjectNode) configuration.getObjectMapper().readTree(response.getBody());
            flattenSkillFields(body, configuration.getObjectMapper());
            return body;
        } catch (JsonProcessingException e) {
            throw new FlowableException("Error while retrieving ABBYY skills data", e);
        }
    }
    
    protected void validateResponse(HttpResponse response) {
        int statusCode = response.getStatusCode();
        // Any status of 300 or more fails, redirects included; only codes below 300 pass.
        if (statusCode >= 300) {
            String errorMessage = RemoteFlowableUtils.createResponseErrorMessage(response, configuration.getObjectMapper(), null);
            LOGGER.warn("Error while retrieving ABBYY data from remote server. Status code: {}. Error message: {}", statusCode, errorMessage);
            // The warning is logged before this fallback, so the log may show an empty message
            // while the exception carries the generic text with the status code.
            if (StringUtils.isEmpty(errorMessage)) {
                errorMessage = "Error while retrieving ABBYY data from remote server. Status code: " + statusCode;
            }
            throw new FlowableException(errorMessage);
        }
    }

    protected void flattenSkillFields(ObjectNode body, ObjectMapper objectMapper) {
        // If fields is missing or is not an array, the body is returned unchanged.
        if (body.has("fields") && body.get("fields").isArray()) {
            ArrayNode fields = (ArrayNode) body.get("fields");
            ArrayNode flattenedFields = objectMapper.createArrayNode();

            addNestedSkillFields(fields, flattenedFields, "");

            body.set("fields", flattenedFields);
        }
    }
    
    /**
     * Recurses depth first: for fields [{name:a, children:[{name:b}]}] with an empty prefix it
     * adds a.b and then a. Non-object entries are dropped, and each object needs a name, since a
     * missing one makes get return null and the asText call fail.
     */
    protected void addNestedSkillFields(ArrayNode fields, ArrayNode flattenedFields, String namePrefix) {
        for (JsonNode field : fields) {
            if (field.isObject()) {
                ObjectNode fieldObj = (ObjectNode) field;

                // nested children are added first, with their names prefixed by the parent name
                String name = namePrefix + fieldObj.get("name").asText();
                // Removing children from the node means the flattened entries carry no nested
                // arrays.
                JsonNode children = fieldObj.remove("children");
                if (children != null && children.isArray()) {
                    addNestedSkillFields((ArrayNode) children, flattenedFields, name + ".");
                }
                
                fieldObj.put("name", name);
                flattenedFields.add(field);
            }
        }
    }

}
