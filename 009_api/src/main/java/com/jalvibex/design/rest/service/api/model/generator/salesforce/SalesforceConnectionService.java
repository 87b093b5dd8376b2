/*
 * Reads SObject metadata from a Salesforce REST API and turns it into the generator's entity and
 * field descriptions. Both public operations get the base URL and access token from SalesforceUtil
 * and fill a URL template. They then send the request through
 * executeGetAndExpectObjectSuccessResponse, which parses the body with readResponseBody and
 * returns it only when it is a JSON object from a 200 response. describeSObject maps one describe
 * result, including each field's flags, while listSObjects returns just the name and label of
 * every SObject the instance reports. No state is kept between calls beyond the four injected
 * collaborators.
 */
package com.jalvibex.design.rest.service.api.model.generator.salesforce;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.model.generator.EntityInfoResponse;
import com.jalvibex.design.rest.service.api.model.generator.EntityListResponse;
import com.jalvibex.design.rest.service.api.model.generator.FieldInfo;
import com.jalvibex.design.rest.service.api.security.token.AuthTokenProvider;
import com.jalvibex.license.FlowableProduct;
import com.jalvibex.license.LicenseCheckService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableIllegalStateException;
import org.flowable.common.engine.impl.util.CollectionUtil;
import org.flowable.http.common.api.HttpHeaders;
import org.flowable.http.common.api.HttpRequest;
import org.flowable.http.common.api.HttpResponse;
import org.flowable.http.common.api.client.FlowableHttpClient;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Handles low level connections to Salesforce instances.
 */
public class SalesforceConnectionService {

    /**
     * Passed to SalesforceUtil on each call to resolve the base URL and access token.
     */
    protected final AuthTokenProvider authTokenProvider;
    /**
     * Parses every response body into a JSON tree.
     */
    protected final ObjectMapper objectMapper;
    protected final FlowableHttpClient httpClient;
    /**
     * Consulted only by describeSObject.
     */
    protected final LicenseCheckService licenseCheckService;

    public SalesforceConnectionService(AuthTokenProvider authenticationProvider,
            ObjectMapper objectMapper, FlowableHttpClient httpClient, LicenseCheckService licenseCheckService) {
        this.authTokenProvider = authenticationProvider;
        this.objectMapper = objectMapper;
        this.httpClient = httpClient;
        this.licenseCheckService = licenseCheckService;
    }

    /**
     * The license check runs first, so an unlicensed call throws without contacting Salesforce.
     * The sObjectName check comes after the token lookup, so a missing name still triggers that
     * lookup.
     */
    public EntityInfoResponse describeSObject(SalesforceGeneratorSettings generatorSettings) {
        this.licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.SALESFORCE });

        // The pair holds the base URL as key and the access token as value, the reverse of the
        // order in the variable's name.
        Pair<String, String> accessTokenAndBaseUrl = SalesforceUtil.getAccessTokenAndBaseUrl(this.authTokenProvider, generatorSettings);
        String baseUrl = accessTokenAndBaseUrl.getKey();
        String accessToken = accessTokenAndBaseUrl.getValue();
        String sObjectName = generatorSettings.getsObjectName();
        if (StringUtils.isEmpty(sObjectName)) {
            throw new FlowableIllegalArgumentException("sObjectName is required in generatorSettings.");
        }

        String apiVersion = generatorSettings.getApiVersion();

        // UriComponentsBuilder fills and encodes these placeholders in the request method.
        // restApiBaseUrl below is plain concatenation and goes into the response unencoded.
        String describeUrl = baseUrl + "/services/data/{apiVersion}/sobjects/{sobject}/describe";
        String restApiBaseUrl = baseUrl + "/services/data/" + apiVersion;
        Map<String, String> uriVariables = Map.of(
                "apiVersion", apiVersion,
                "sobject", sObjectName
        );
        JsonNode salesforceDescribeResponse = executeGetAndExpectObjectSuccessResponse(describeUrl, accessToken, uriVariables);

        EntityInfoResponse entityInfo = new EntityInfoResponse();

        entityInfo.setRestApiBaseUrl(restApiBaseUrl);
        // A missing or null name or label falls back to the requested sObjectName, and a missing
        // entity flag defaults to true. An incomplete describe result therefore still yields a
        // usable entity.
        entityInfo.setEntityName(salesforceDescribeResponse.path("name").asText(sObjectName));
        entityInfo.setEntityLabel(salesforceDescribeResponse.path("label").asText(sObjectName));
        entityInfo.setEntityLabelPlural(salesforceDescribeResponse.path("labelPlural").asText(sObjectName));
        entityInfo.setEntityCreateable(salesforceDescribeResponse.path("createable").asBoolean(true));
        entityInfo.setEntityUpdateable(salesforceDescribeResponse.path("updateable").asBoolean(true));
        entityInfo.setEntityDeleteable(salesforceDescribeResponse.path("deletable").asBoolean(true));

        List<String> fieldsToInclude = generatorSettings.getFieldsToInclude();

        // A field is skipped when its type is unsupported, or when fieldsToInclude is non-empty
        // and lacks its name. Because && binds tighter than ||, a null or empty list keeps every
        // supported field.
        for (JsonNode jsonNode : salesforceDescribeResponse.get("fields")) {
            String fieldName = jsonNode.path("name").asText(null);
            String salesforceFieldType = jsonNode.path("type").asText();
            if (!SalesforceUtil.isSupportedSalesforceType(salesforceFieldType)
                    || !CollectionUtil.isEmpty(fieldsToInclude)
                    && !fieldsToInclude.contains(fieldName)) {
                continue;
            }

            FieldInfo fieldInfo = new FieldInfo();

            fieldInfo.setType(salesforceFieldType);

            fieldInfo.setName(fieldName);
            fieldInfo.setLabel(jsonNode.path("label").asText(null));
            fieldInfo.setUpdateable(jsonNode.path("updateable").asBoolean(true));
            fieldInfo.setCreateable(jsonNode.path("createable").asBoolean(true));

            // A field is marked required only when the describe result explicitly says it is
            // neither nillable nor defaulted on create. A missing flag counts as true and leaves
            // required unset rather than false.
            if (fieldInfo.isCreateable() && !jsonNode.path("nillable").asBoolean(true) && !jsonNode.path("defaultedOnCreate").asBoolean(true)) {
                fieldInfo.setRequired(Boolean.TRUE);
            }

            // Any one condition is enough. For example, a field that is createable but not
            // updateable becomes readonly, as does every calculated field.
            if (!fieldInfo.isCreateable() || !fieldInfo.isUpdateable() || jsonNode.path("calculated").asBoolean(false)
                    || "calculated".equals(salesforceFieldType)) {
                fieldInfo.setReadonly(Boolean.TRUE);
            }

            fieldInfo.setNameField(jsonNode.path("nameField").asBoolean(false));
            fieldInfo.setIdLookupField(jsonNode.path("idLookup").asBoolean(false));
            fieldInfo.setCustomField(jsonNode.path("custom").asBoolean(false));
            fieldInfo.setDescription(jsonNode.path("inlineHelpText").asText(null));

            // A length of 0, a negative length or no length leaves maxLength unset; a length of
            // 255 gives maxLength 255.
            int maxLengthDefinition = jsonNode.path("length").asInt(-1);
            if (jsonNode.has("length") && maxLengthDefinition > 0) {
                fieldInfo.setMaxLength(jsonNode.path("length").asInt(-1));
            }

            entityInfo.getFields().add(fieldInfo);
        }

        return entityInfo;
    }


    /**
     * Builds a GET with JSON headers, and adds a bearer Authorization header in the secure headers
     * only when a token is given. Throws unless the status is exactly 200 and the body is a JSON
     * object, so another 2xx status or an array body also fails.
     */
    protected JsonNode executeGetAndExpectObjectSuccessResponse(String describeUrl, String accessToken, Map<String, String> uriVariables) {

        HttpRequest request = new HttpRequest();
        request.setMethod(HttpMethod.GET.name());
        request.setUrl(UriComponentsBuilder.fromUriString(describeUrl)
                .build(uriVariables)
                .toString());
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        headers.add("Accept", "application/json");
        request.setHttpHeaders(headers);
        if (accessToken != null) {
            HttpHeaders secureHeaders = new HttpHeaders();
            secureHeaders.add("Authorization", "Bearer " + accessToken);
            request.setSecureHttpHeaders(secureHeaders);
        }

        HttpResponse response = this.httpClient.prepareRequest(request).call();

        // The body is parsed before the status check so that Salesforce error details can go into
        // the exception message.
        JsonNode responseBody = readResponseBody(response.getBody());

        if (response.getStatusCode() != HttpStatus.OK.value()) {
            StringJoiner salesforceErrorMessages = new StringJoiner(",");
            // An array body is read as a list of error objects: for
            // [{"message":"a"},{"message":"b"}] the message ends in "a,b". Any other body is
            // included whole.
            if (responseBody.isArray()) {
                for (JsonNode errorObject : responseBody) {
                    salesforceErrorMessages.add(errorObject.path("message").asText(""));
                }
            } else {
                salesforceErrorMessages.add(responseBody.toString());
            }

            // HttpStatus.resolve returns null for a code Spring does not know, so such a code
            // shows as null in the message.
            throw new FlowableIllegalStateException(
                    "Salesforce returned an error code: " + HttpStatus.resolve(response.getStatusCode()) + ". Server message: " + salesforceErrorMessages);
        }
        if (!responseBody.isObject()) {
            throw new FlowableIllegalStateException("Unexpected response from Salesforce: " + responseBody);
        }
        return responseBody;
    }

    /**
     * Returns MissingNode for a null body so callers can test isArray or isObject without a null
     * check. A 200 response with no body therefore fails the object check. Unparseable JSON is
     * wrapped in a RuntimeException.
     */
    protected JsonNode readResponseBody(String body) {
        if (body == null) {
            return MissingNode.getInstance();
        }

        try {
            return objectMapper.readTree(body);
        } catch (Exception e) {
            throw new RuntimeException("Could not read body json", e);
        }
    }

    /**
     * Unlike describeSObject, this runs no license check and needs no sObjectName, only the API
     * version and the connection details.
     */
    public EntityListResponse listSObjects(SalesforceGeneratorSettings generatorSettings) {
        String apiVersion = generatorSettings.getApiVersion();

        Pair<String, String> accessTokenAndBaseUrl = SalesforceUtil.getAccessTokenAndBaseUrl(this.authTokenProvider, generatorSettings);
        String baseUrl = accessTokenAndBaseUrl.getKey();
        String accessToken = accessTokenAndBaseUrl.getValue();

        String describeUrl = baseUrl + "/services/data/{apiVersion}/sobjects";
        Map<String, String> uriVariables = Map.of(
                "apiVersion", apiVersion
        );
        JsonNode body = executeGetAndExpectObjectSuccessResponse(describeUrl, accessToken, uriVariables);

        // path returns MissingNode when sobjects is absent, so size is 0, forEach does nothing and
        // the result is an empty list. A missing name or label becomes an empty string.
        JsonNode sobjects = body.path("sobjects");
        List<EntityInfoResponse> entityInfoResponses = new ArrayList<>(sobjects.size());
        body.path("sobjects").forEach(sObectNode -> {
            EntityInfoResponse entityInfoResponse = new EntityInfoResponse();
            entityInfoResponse.setEntityName(sObectNode.path("name").asText());
            entityInfoResponse.setEntityLabel(sObectNode.path("label").asText());
            entityInfoResponses.add(entityInfoResponse);
        });

        EntityListResponse entityListResponse = new EntityListResponse();
        entityListResponse.setEntities(entityInfoResponses);
        return entityListResponse;
    }

}
