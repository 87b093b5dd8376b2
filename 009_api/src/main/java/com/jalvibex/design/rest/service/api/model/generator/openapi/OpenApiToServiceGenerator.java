/*
 * Converts a parsed OpenAPI document into a JSON service model of type REST, with one operation
 * entry per path and HTTP method. Each operation carries a config of method and templated URL,
 * plus optional input and output parameter lists. generateServiceDefinition walks all paths, hands
 * each operation to createServiceOperation, and threads one shared set of used type names through
 * every parameter builder; once all operations are built, that set is expanded with the component
 * schemas those types reference. Inputs come from path and query parameters first, then the
 * request body; outputs come from 2xx responses followed by one shared pair of error parameters,
 * with problems recorded as messages on the GeneratorContext.
 */
package com.jalvibex.design.rest.service.api.model.generator.openapi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.rest.service.api.model.generator.GeneratorContext;
import com.jalvibex.design.rest.service.api.model.generator.GeneratorMessage;

import io.swagger.v3.core.util.RefUtils;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.JsonSchema;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flowable.common.engine.api.FlowableException;

/**
 * Generator for turning an OpenAPI model into Flowable REST services.
 */
public class OpenApiToServiceGenerator {

    /**
     * Creates every JSON node and array in the generated model.
     */
    protected final ObjectMapper objectMapper;

    /**
     * Supplies the model name override, the operation include list and the switches for
     * input/output generation, single parameters and example data.
     */
    protected final OpenApiGeneratorSettings.ServiceModelSettings settings;

    public OpenApiToServiceGenerator(ObjectMapper objectMapper, OpenApiGeneratorSettings.ServiceModelSettings settings) {
        this.objectMapper = objectMapper;
        this.settings = settings;
    }

    /**
     * Builds the model in one pass and returns it in a Result together with the collected type
     * names. Throws FlowableException when openApi is null.
     */
    public Result generateServiceDefinition(String modelKey,
                                            OpenAPI openApi,
                                            GeneratorContext context) {
        if (openApi == null) {
            throw new FlowableException("openApi must not be null");
        }

        // A model name from settings wins; only when it is null does the document title become the
        // service name.
        String serviceName = settings.getModelName() != null ? settings.getModelName() : openApi.getInfo().getTitle();

        ObjectNode serviceNode = objectMapper.createObjectNode();
        serviceNode.put("key", modelKey);
        serviceNode.put("name", serviceName);
        serviceNode.put("type", "REST");

        Paths openApiPathDefinitions = openApi.getPaths();
        ArrayNode serviceOperationsArray = objectMapper.createArrayNode();

        // A LinkedHashSet, so type names keep the order in which operations first referenced them;
        // every parameter builder adds to this same set.
        Set<String> usedTypeNames = new LinkedHashSet<>();
        if (openApiPathDefinitions != null) {
            openApiPathDefinitions.forEach((path, pathItem) -> {
                List<OpenApiPathOperation> pathOperations = OpenApiPathOperation.toPathOperations(path, pathItem);
                for (OpenApiPathOperation pathOperation : pathOperations) {
                    // A null return means the include list filtered the operation out, so nothing
                    // is added for it.
                    ObjectNode serviceOperationNode = createServiceOperation(pathOperation, openApi, usedTypeNames, context);

                    if (serviceOperationNode != null) {
                        serviceOperationsArray.add(serviceOperationNode);
                    }
                }
            });
        }

        serviceNode.set("operations", serviceOperationsArray);

        ObjectNode configNode = objectMapper.createObjectNode();
        // Only the first server URL becomes the baseUrl; any later servers are ignored.
        if (!openApi.getServers().isEmpty()) {
            configNode.put("baseUrl", openApi.getServers().iterator().next().getUrl());
        }

        // The description is added only when info exists and its description is non-empty.
        if (openApi.getInfo() != null && !StringUtils.isEmpty(openApi.getInfo().getDescription())) {
            serviceNode.put("description", openApi.getInfo().getDescription());
        }

        serviceNode.set("config", configNode);

        // Must run after the path loop, because it can only expand names the operations have
        // already added to usedTypeNames.
        addAllDependentTypesForUsedTypeNames(usedTypeNames, openApi);

        Result result = new Result();
        result.setModelDefinition(serviceNode);
        result.setUsedTypes(usedTypeNames);
        return result;
    }

    /**
     * Returns null when the include list is non-empty and lacks this operation's key; an empty
     * include list keeps every operation. Otherwise it builds key, name, optional description,
     * config and, when enabled, input and output parameters.
     */
    protected ObjectNode createServiceOperation(OpenApiPathOperation pathOperation, OpenAPI openApi, Set<String> usedTypeNames, GeneratorContext context) {

        Operation openApiOperation = pathOperation.getOperation();

        ObjectNode serviceOperationNode = objectMapper.createObjectNode();
        String operationKey = getOrCreateOperationKey(pathOperation);

        if (!settings.getServiceOperationsInclude().isEmpty() && !settings.getServiceOperationsInclude().contains(operationKey)) {
            return null;
        }

        serviceOperationNode.put("key", operationKey);
        // The summary is the display name; without one the operation key is used.
        serviceOperationNode.put("name", openApiOperation.getSummary() != null ? openApiOperation.getSummary() : operationKey);

        if (!StringUtils.isEmpty(openApiOperation.getDescription())) {
            serviceOperationNode.put("description", openApiOperation.getDescription());
        }

        ObjectNode operationConfigNode = objectMapper.createObjectNode();
        operationConfigNode.put("method", pathOperation.getHttpMethod());
        // Turns OpenAPI path templates into expression placeholders, e.g. "/pets/{petId}" becomes
        // "/pets/${petId}".
        operationConfigNode.put("url", pathOperation.getPath().replace("{", "${"));
        serviceOperationNode.set("config", operationConfigNode);

        // With input/output generation off, the operation carries only key, name, description,
        // config and type.
        if (settings.isGenerateInputAndOutput()) {

            ArrayNode inputParametersArray = objectMapper.createArrayNode();

            // first path and query
            ArrayNode serviceInputParameters = generatePathAndQueryInputParameters(openApi, pathOperation, context);
            inputParametersArray.addAll(serviceInputParameters);

            // 2nd Body (as there is none for GET requests it will not add any parameter)
            generateRequestBodyInputParameters(openApi, pathOperation, inputParametersArray, usedTypeNames, context);

            serviceOperationNode.set("inputParameters", inputParametersArray);

            ArrayNode outputParametersArray = objectMapper.createArrayNode();
            // Besides filling the list, this may set the operation type to "search" when a success
            // response is an array.
            generateOutputParameters(pathOperation, openApi, openApiOperation, serviceOperationNode, outputParametersArray, usedTypeNames, context);
            serviceOperationNode.set("outputParameters", outputParametersArray);
        }

        // A type already set, such as "search", is kept; otherwise it is derived from the HTTP
        // method.
        String type = serviceOperationNode.path("type").asText(null);
        if (StringUtils.isEmpty(type)) {
            serviceOperationNode.put("type", determineOperationType(pathOperation));
        }

        return serviceOperationNode;
    }

    /**
     * Appends the request body's parameters to the given array and returns that same array; with
     * no request body the array comes back unchanged. The body schema is chosen by extractSchema
     * and flattened by createServiceParameters starting at level 0.
     */
    protected ArrayNode generateRequestBodyInputParameters(OpenAPI openApi,
                                                          OpenApiPathOperation pathOperation,
                                                          ArrayNode serviceInputParametersNode,
                                                          Set<String> usedTypeNames,
                                                          GeneratorContext context) {

        RequestBody requestBody = pathOperation.getOperation().getRequestBody();
        if (requestBody != null) {
            Schema<?> schema = extractSchema(requestBody.getContent());

            boolean isSingleInputParameter = settings.isSingleInputParameter();
            ArrayNode inputBodyParametersNode = createServiceParameters(0,
                    isSingleInputParameter,
                    "input",
                    pathOperation,
                    null,
                    schema,
                    openApi,
                    (parentSchema, currentSchema) -> {
                        ObjectNode inputParamNode = objectMapper.createObjectNode();
                        // A body parameter is required only when its schema object is one of the
                        // parent structure's property schemas, compared by identity rather than
                        // equality, and that property key is in the parent's required list. When
                        // parentSchema is null, as for a single body parameter, required is false.
                        if (parentSchema != null && parentSchema.getSchema().getProperties() != null
                                && parentSchema.getSchema().getProperties().entrySet().stream()
                                        .anyMatch(property -> property.getValue() == currentSchema && parentSchema.isRequiredProperty(property.getKey()))) {
                            inputParamNode.put("required", true);
                        } else {
                            inputParamNode.put("required", false);
                        }
                        inputParamNode.put("queryParameter", false);

                        if (isSingleInputParameter) {
                            // In single-input mode the whole body maps to this one parameter,
                            // marked by the "." body location.
                            inputParamNode.put("bodyLocation", ".");
                        }

                        return inputParamNode;
                    },
                    usedTypeNames,
                    context);

            serviceInputParametersNode.addAll(inputBodyParametersNode);
        }
        return serviceInputParametersNode;
    }

    /**
     * Builds one parameter per path or query parameter, resolving references to shared parameter
     * definitions first. Parameters in any other location, or failing
     * validateInputPathOrQueryParameter, are reported and left out while the operation itself is
     * still generated.
     */
    protected ArrayNode generatePathAndQueryInputParameters(final OpenAPI openApi, OpenApiPathOperation openApiOperation, GeneratorContext context) {
        final List<Parameter> openApiParameters = Optional
                .ofNullable(openApiOperation.getOperation().getParameters())
                .orElseGet(Collections::emptyList);

        ArrayNode serviceInputParameters = objectMapper.createArrayNode();
        for (Parameter openApiParameter : openApiParameters) {
            OpenApiModelGenerator.ParameterInfo parameterInfo = OpenApiUtils.resolveParameterRefIfRequired(openApiParameter, openApi);

            String in = parameterInfo.getIn();
            if (!"path".equals(in) && !"query".equals(in)) {
                // Header, cookie and any other locations are reported and skipped.
                context.addMessage(new GeneratorMessage("Only In parameters of type 'path' and 'query' are supported: Parameter '%s' in operation '%s' is a '%s' parameter",
                        parameterInfo.getName(),
                        openApiOperation,
                        in));
                continue;
            }

            Schema<?> inputParamSchema = parameterInfo.getSchema();
            if (inputParamSchema == null) {
                // A parameter may describe its type through content instead of schema;
                // extractSchema then picks a media type and falls back to a string schema.
                inputParamSchema = extractSchema(parameterInfo.getContent());
            }

            OpenApiModelGenerator.SchemaTypeInfo typeInfo = OpenApiUtils.resolveRefLocallyIfRequired(inputParamSchema, openApi);
            boolean generate = validateInputPathOrQueryParameter(openApiOperation, parameterInfo, typeInfo, context);
            if (generate) {
                ObjectNode inputParameter = toServiceInputParameter(openApi, parameterInfo, typeInfo);
                serviceInputParameters.add(inputParameter);
                // Set after the add, which still affects the stored node because the array holds
                // the same object; marks the value as carried in the URL rather than the request
                // body.
                inputParameter.put("excludedFromBody", true);
            }

        }

        return serviceInputParameters;
    }

    /**
     * Returns false for a query parameter whose style is not FORM and for any structure type; each
     * rejection adds its own message, so one parameter can produce two. Arrays only add a warning
     * and still return true.
     */
    protected boolean validateInputPathOrQueryParameter(OpenApiPathOperation openApiOperation,
                                                     OpenApiModelGenerator.ParameterInfo openApiParameter,
                                                     OpenApiModelGenerator.SchemaTypeInfo typeInfo,
                                                     GeneratorContext context) {
        boolean generate = true;
        if ("query".equals(openApiParameter.getIn()) && openApiParameter.getStyle() != Parameter.StyleEnum.FORM) {
            context.addMessage(
                    new GeneratorMessage("Query parameters of style 'form' are supported only. Parameter '%s' in operation '%s'.",
                            openApiParameter.getName(),
                            openApiOperation));
            generate = false;
        }

        if (typeInfo.isStructure()) {
            context.addMessage(new GeneratorMessage(
                    "Only primitives are supported for 'path' or 'query' parameters. Objects are not supported. Parameter '%s' in operation '%s'.",
                            openApiParameter.getName(),
                            openApiOperation));
            generate = false;
        } else if (typeInfo.isArray()) {
            context.addMessage(new GeneratorMessage(
                    "There is only limited support for arrays as query parameters." +
                            "You might run into issues. Please check Parameter '%s' in operation '%s'.",
                            openApiParameter.getName(),
                            openApiOperation));
        }
        return generate;
    }

    protected void generateOutputParameters(OpenApiPathOperation pathOperation, OpenAPI openApi,
                                            Operation openApiOperation,
                                            ObjectNode serviceOperationNode, ArrayNode outputParametersNode,
                                            Set<String> usedTypeNames, GeneratorContext context) {

        ApiResponses responses = openApiOperation.getResponses();

        // Without responses the method returns early and the caller is left with an empty
        // outputParameters list.
        if (responses == null) {
            return ;
        }

        Map<String, ApiResponse> successResponses = filterResponsesByStatusCode(responses, '2');
        Map<String, ApiResponse> errorResponses = filterResponsesByStatusCode(responses, '3', '4', '5');

        // Success responses are processed before error responses, so any error parameters come
        // after the success parameters in the list.
        processSuccessResponses(pathOperation, serviceOperationNode, openApi, successResponses, outputParametersNode, usedTypeNames, context);

        processErrorResponses(errorResponses, outputParametersNode);

        serviceOperationNode.set("outputParameters", outputParametersNode);
    }

    /**
     * Copies the responses into a TreeMap so keys are visited in ascending string order, then
     * keeps those whose first character is one of the given characters. For example {"500", "200",
     * "default", "404"} filtered with '3', '4', '5' yields {"404", "500"}, and "default" matches
     * neither the success nor the error filter, so it never becomes a parameter.
     */
    protected Map<String, ApiResponse> filterResponsesByStatusCode(ApiResponses responses, char... statusStartsWith) {
        TreeMap<String, ApiResponse> sortedByResponseCode = new TreeMap<>(responses);
        Map<String, ApiResponse> filteredResponses = new LinkedHashMap<>();
        for (Map.Entry<String, ApiResponse> entry : sortedByResponseCode.entrySet()) {
            for (char status : statusStartsWith) {
                if (entry.getKey().charAt(0) == status) {
                    filteredResponses.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return filteredResponses;
    }

    /**
     * Each 2xx response with content adds its own parameters to the same list, so two success
     * codes with bodies produce two sets of output parameters. A response without content adds
     * nothing.
     */
    protected void processSuccessResponses(OpenApiPathOperation pathOperation,
                                           ObjectNode serviceOperationNode,
                                           OpenAPI openApi,
                                           Map<String, ApiResponse> successResponses,
                                           ArrayNode outputParametersNode,
                                           Set<String> usedTypeNames,
                                           GeneratorContext context) {
        for (Map.Entry<String, ApiResponse> apiResponseEntry : successResponses.entrySet()) {
            String responseStatus = apiResponseEntry.getKey();
            ApiResponse apiResponse = apiResponseEntry.getValue();

            Content content = apiResponse.getContent();
            if (content != null) {

                Schema<?> responseObjectSchema = extractSchema(content);

                // The array check comes before validation, so an array response switches the
                // operation to "search" even if its schema is then rejected.
                if (SchemaTypeHelper.isArray(responseObjectSchema)) {
                    serviceOperationNode.put("type", "search");
                }

                boolean isValidSchema = validateSupportedSchemaType(responseObjectSchema, context, pathOperation);
                // A rejected schema contributes no parameters; the operation itself is kept.
                if (isValidSchema) {
                    outputParametersNode.addAll(
                            toServiceOutputParameter(pathOperation, openApi, responseStatus, responseObjectSchema, apiResponse, usedTypeNames, context));
                }
            }
        }

    }

    /**
     * Only a schema with format "binary" is rejected, with a message naming the operation; every
     * other schema passes.
     */
    protected boolean validateSupportedSchemaType(Schema<?> schema, GeneratorContext context, OpenApiPathOperation operation) {
        boolean isValid = true;
        if ("binary".equals(schema.getFormat())) {
            context.addMessage(new GeneratorMessage("Binary format is not yet supported. Operation: %s", operation));
            isValid = false;
        }
        return isValid;
    }

    /**
     * With at least one error code, adds two parameters applied only on error: the raw body as
     * json named errorResponse and the HTTP status as an integer named errorResponseCode. With no
     * error responses nothing is added.
     */
    protected void processErrorResponses(Map<String, ApiResponse> errorResponses, ArrayNode outputParametersNode) {
        if (errorResponses.isEmpty()) {
            return;
        }

        ObjectNode serviceOutputParameterNode = objectMapper.createObjectNode();
        serviceOutputParameterNode.put("name", "errorResponse");
        serviceOutputParameterNode.put("displayName", "errorResponse");
        serviceOutputParameterNode.put("source", "responseBody");
        serviceOutputParameterNode.put("type", "json");

        StringBuilder errorResponseDescription = new StringBuilder();
        for (Map.Entry<String, ApiResponse> errorResponseEntry : errorResponses.entrySet()) {
            // Codes arrive in ascending order, e.g. 404 "Not found" and 500 "Server error" give
            // "Error responses for this operation:\n404: Not found\n500: Server error\n".
            errorResponseDescription.append(errorResponseEntry.getKey()).append(": ").append(errorResponseEntry.getValue().getDescription()).append("\n");
        }
        serviceOutputParameterNode.put("description", "Error responses for this operation:\n" + errorResponseDescription);

        serviceOutputParameterNode.put("applyMappingConfig", "onError");
        serviceOutputParameterNode.put("nullValueConfig", "setToNull");
        serviceOutputParameterNode.put("missingValueConfig", "ignore");

        outputParametersNode.add(serviceOutputParameterNode);

        ObjectNode responseCodeOutputNode = objectMapper.createObjectNode();
        responseCodeOutputNode.put("name", "errorResponseCode");
        responseCodeOutputNode.put("displayName", "errorResponseCode");
        responseCodeOutputNode.put("source", "responseCode");
        responseCodeOutputNode.put("type", "integer");

        responseCodeOutputNode.put("applyMappingConfig", "onError");
        responseCodeOutputNode.put("description", "HTTP error response code");
        responseCodeOutputNode.put("nullValueConfig", "setToNull");
        responseCodeOutputNode.put("missingValueConfig", "ignore");

        outputParametersNode.add(responseCodeOutputNode);
    }

    /**
     * POST maps to create, PUT and PATCH to update, DELETE to delete; GET and any other method,
     * including null, fall through to lookup. Case is ignored, so "post" is also create.
     */
    protected String determineOperationType(OpenApiPathOperation pathOperation) {
        String httpMethod = pathOperation.getHttpMethod();
        if ("POST".equalsIgnoreCase(httpMethod)) {
            return "create";
        } else if ("PUT".equalsIgnoreCase(httpMethod) || "PATCH".equalsIgnoreCase(httpMethod)) {
            return "update";
        } else if ("DELETE".equalsIgnoreCase(httpMethod)) {
            return "delete";
        }

        return "lookup";
    }


    /**
     * Every produced parameter is applied only on success and ignores missing values. In
     * single-output mode the parameter reads the whole response body and takes the response
     * description when one is present.
     */
    protected ArrayNode toServiceOutputParameter(
            OpenApiPathOperation pathOperation,
            OpenAPI openApi,
            String responseStatus,
            Schema<?> responseObjectSchema,
            ApiResponse apiResponse,
            Set<String> usedTypeNames,
            GeneratorContext context) {

        String outputParameterName = "response";
        boolean singleOutputParameter = settings.isSingleOutputParameter();

        ArrayNode serviceOutputParameterNodes = createServiceParameters(0,
                    singleOutputParameter,
                    outputParameterName,
                    pathOperation,
                    null,
                    responseObjectSchema,
                    openApi,
                    (parentSchema, schema) -> {

                        ObjectNode paramNode = objectMapper.createObjectNode();
                        paramNode.put("applyMappingConfig", "onSuccess");

                        // A schema default becomes defaultValue as its string form; only without a
                        // default are null values set to null.
                        if (schema.getDefault() != null) {
                            paramNode.put("defaultValue", Objects.toString(schema.getDefault(), null));
                        } else {
                            paramNode.put("nullValueConfig", "setToNull");
                        }

                        paramNode.put("missingValueConfig", "ignore");

                        if (singleOutputParameter) {
                            paramNode.put("source", "responseBody");
                        }

                        paramNode.put("missingValueConfig", "ignore");

                        if (singleOutputParameter && !StringUtils.isEmpty(apiResponse.getDescription())) {
                            paramNode.put("description", apiResponse.getDescription());
                        }

                        return paramNode;
                    },
                    usedTypeNames,
                    context);

        // createServiceParameters with singleParameter true returns at most one node, so more than
        // one here aborts generation with IllegalStateException naming path and status.
        if (singleOutputParameter && serviceOutputParameterNodes.size() > 1) {
            throw new IllegalStateException("Generator returned " + serviceOutputParameterNodes.size() + " output parameters for "
                    + pathOperation.getPath() + " " + responseStatus);
        }

        return serviceOutputParameterNodes;

    }

    /**
     * Picks one schema from content: "application/json" first, otherwise the first media type
     * whose key ends in "json" (for example "application/problem+json"), otherwise the first media
     * type of any kind. Null or empty content, or a chosen media type without a schema, yields a
     * new StringSchema, so the result is never null.
     */
    protected Schema<?> extractSchema(Content content) {
        if (content == null || content.isEmpty()) {
            return new StringSchema();
        }

        MediaType mediaType = content.get("application/json");
        if (mediaType == null) {
            // Take the first JSON-like media type
            for (Map.Entry<String, MediaType> entry : content.entrySet()) {
                if (entry.getKey().endsWith("json")) {
                    mediaType = entry.getValue();
                    break;
                }
            }
        }
        if (mediaType == null) {
            // Probably just plain text, take the first one available
            mediaType = content.values().iterator().next();
        }

        Schema<?> schema = mediaType.getSchema();
        return schema != null? schema : new StringSchema();
    }

    /**
     * Maps one resolved path or query parameter to a service parameter whose name and mappingName
     * hold the same value.
     */
    protected ObjectNode toServiceInputParameter(
            OpenAPI openApi,
            OpenApiModelGenerator.ParameterInfo parameterInfo,
            OpenApiModelGenerator.SchemaTypeInfo typeInfo) {
        ObjectNode serviceInputParameter = objectMapper.createObjectNode();

        String parameterName = parameterInfo.getParameterName();
        serviceInputParameter.put("name", parameterName);
        serviceInputParameter.put("mappingName", parameterName);
        serviceInputParameter.put("displayName", createDisplayName(parameterName, typeInfo));

        serviceInputParameter.put("type", determineParameterType(typeInfo));
        // Only an explicit TRUE makes the parameter required; a missing flag becomes false.
        serviceInputParameter.put("required", Boolean.TRUE.equals(parameterInfo.getRequired()));

        if (settings.isGenerateExampleData()) {
            String exampleData = OpenApiUtils.generateExampleJsonString(objectMapper, openApi, typeInfo);
            serviceInputParameter.put("exampleData", exampleData);
        }

        String description = parameterInfo.getDescription();
        if (!StringUtils.isEmpty(description)) {
            serviceInputParameter.put("description", description);
        }

        if (typeInfo.getSchema().getDefault() != null) {
            // The default is stored in string form, e.g. an integer default 10 becomes "10".
            serviceInputParameter.put("defaultValue", Objects.toString(typeInfo.getSchema().getDefault(), null));
        }

        // Only parameters located in "query" are marked as query parameters; path parameters get
        // false.
        if ("query".equals(parameterInfo.getIn())) {
            serviceInputParameter.put("queryParameter", true);
        } else {
            serviceInputParameter.put("queryParameter", false);
        }

        return serviceInputParameter;
    }

    /**
     * Prefixes the name with the type's simple name unless the name already contains it, ignoring
     * case. With type "Pet", "petId" stays "petId" while "owner" becomes "Pet owner"; an empty
     * type name leaves the name unchanged.
     */
    protected String createDisplayName(String propertyName, OpenApiModelGenerator.SchemaTypeInfo typeInfo) {
        String type = typeInfo.getTypeSimpleName();
        if (!type.isEmpty()) {
            if (propertyName.toLowerCase().contains(type.toLowerCase())) {
                return propertyName;
            } else {
                return typeInfo.getTypeSimpleName() + " " + propertyName;
            }
        }

        return propertyName;
    }

    /**
     * Structures and arrays will be flattened into their first level children.
     * If there are more levels the structures will be represented as JSON or as an array.
     */
    protected ArrayNode createServiceParameters(int level,
                                                boolean singleParameter,
                                                String parameterName,
                                                OpenApiPathOperation pathOperation,
                                                OpenApiModelGenerator.SchemaTypeInfo parentSchema,
                                                Schema<?> schema,
                                                OpenAPI openApi,
                                                BiFunction<OpenApiModelGenerator.SchemaTypeInfo, Schema, ObjectNode> instanceProducer,
                                                Set<String> usedTypeNames,
                                                GeneratorContext context) {

        // Resolving a reference yields the target schema and its simple type name, which is
        // recorded before validation, so the name of a rejected binary schema is still kept.
        OpenApiModelGenerator.SchemaTypeInfo resolvedSchemaType = OpenApiUtils.resolveRefLocallyIfRequired(schema, openApi);
        usedTypeNames.add(resolvedSchemaType.getTypeSimpleName());
        ArrayNode arrayNode = objectMapper.createArrayNode();

        boolean validSchema = validateSupportedSchemaType(resolvedSchemaType.getSchema(), context, pathOperation);
        if (!validSchema) {
            // error already added
            return arrayNode;
        }

        // If single parameter we create structure or array no matter what the level is
        if (singleParameter || level >= 1) {

            // The producer receives the unresolved schema because the body producer matches it by
            // identity against the parent's property schemas to decide required. Type, name and
            // displayName are set after the producer runs, so they replace any values it put.
            ObjectNode serviceParameter = instanceProducer.apply(parentSchema, schema);

            if (settings.isGenerateExampleData()) {
                String exampleData = OpenApiUtils.generateExampleJsonString(objectMapper, openApi, resolvedSchemaType);
                serviceParameter.put("exampleData", exampleData);
            }

            // An array is always typed "array" here; other types go through
            // determineParameterType, which turns structures into "json".
            if (resolvedSchemaType.isArray()) {
                serviceParameter.put("type", "array");
            } else {
                serviceParameter.put("type", determineParameterType(resolvedSchemaType));
            }

            serviceParameter.put("name", parameterName);
            serviceParameter.put("displayName", createDisplayName(parameterName, resolvedSchemaType));

            if (StringUtils.isNotEmpty(resolvedSchemaType.getDescription())) {
                serviceParameter.put("description", resolvedSchemaType.getDescription());
            }

            if (settings.isGenerateExampleData()) {
                String exampleData = OpenApiUtils.generateExampleJsonString(objectMapper, openApi, resolvedSchemaType);
                serviceParameter.put("exampleData", exampleData);
            }

            return arrayNode.add(serviceParameter);
        }

        // At level 0 in multi-parameter mode an array is replaced by its item schema, so an array
        // of objects is flattened into the item's properties.
        if (resolvedSchemaType.isArray()) {
            // Just follow the schema to the children
            resolvedSchemaType = OpenApiUtils.resolveRefLocallyIfRequired(resolvedSchemaType.getSchema().getItems(), openApi);
        }

        Schema<?> theSchema = resolvedSchemaType.getSchema();

        if (resolvedSchemaType.isStructure()) {
            Map<String, Schema> objectProperties = theSchema.getProperties() != null ? theSchema.getProperties() :
                    Collections.emptyMap();

            for (Map.Entry<String, Schema> property : objectProperties.entrySet()) {
                // Each child call gets a level of at least one, so every property yields at most
                // one parameter and nested objects stay whole as json. For example, a body object
                // with properties id and name yields exactly the two parameters id and name.
                ++level;
                ArrayNode createdParams = createServiceParameters(level, false, property.getKey(), pathOperation, resolvedSchemaType,
                        property.getValue(), openApi, instanceProducer, usedTypeNames, context);
                arrayNode.addAll(createdParams);
            }
            return arrayNode;

        } else {
            // just follow the schema to the child
            return createServiceParameters(0, true, parameterName, pathOperation, resolvedSchemaType, theSchema, openApi, instanceProducer, usedTypeNames, context);
        }
    }


    /**
     * Expands the used names transitively. Every component schema whose simple name is already
     * used has its properties and array items walked, adding the type names they reference. Without
     * components or component schemas nothing is expanded.
     */
    static void addAllDependentTypesForUsedTypeNames(Set<String> usedTypeNames, OpenAPI openAPI) {
        if (openAPI.getComponents() == null || openAPI.getComponents().getSchemas() == null) {
            return;
        }
        Map<String, Schema> schemas = openAPI.getComponents().getSchemas();
        for (Map.Entry<String, Schema> schemaEntry : schemas.entrySet()) {
            Pair simpleName = RefUtils.extractSimpleName(schemaEntry.getKey());

            // Component keys go through RefUtils.extractSimpleName so they compare against the
            // simple names collected during generation. Names added during this loop do not
            // restart it; their dependents are reached through the recursive walk.
            if (usedTypeNames.contains(simpleName.getLeft())) {
                addAllDependentTypesForUsedTypeNames(usedTypeNames, schemaEntry.getValue(), openAPI);
            }
        }
    }

    /**
     * Adds the simple names of structures and array item types reachable from the schema,
     * resolving local references at each step. Structures add their non-empty name and recurse
     * into every property, arrays add their item type name and recurse into the items, and any
     * other schema adds nothing.
     */
    static void addAllDependentTypesForUsedTypeNames(Set<String> usedTypeNames, Schema currentSchema, OpenAPI openAPI) {
        if (SchemaTypeHelper.isStructure(currentSchema)) {
            OpenApiModelGenerator.SchemaTypeInfo schemaTypeInfo = OpenApiUtils.resolveRefLocallyIfRequired(currentSchema, openAPI);

            if (!schemaTypeInfo.getTypeSimpleName().isEmpty()) {
                usedTypeNames.add(schemaTypeInfo.getTypeSimpleName());
            }

            if (schemaTypeInfo.getSchema().getProperties() != null) {
                for (Schema<?> propertySchema : schemaTypeInfo.getSchema().getProperties().values()) {
                    addAllDependentTypesForUsedTypeNames(usedTypeNames, propertySchema, openAPI);
                }
            }
        } else if (SchemaTypeHelper.isArray(currentSchema)) {
            OpenApiModelGenerator.SchemaTypeInfo schemaTypeInfo = OpenApiUtils.resolveRefLocallyIfRequired(currentSchema.getItems(), openAPI);

            usedTypeNames.add(schemaTypeInfo.getTypeSimpleName());

            addAllDependentTypesForUsedTypeNames(usedTypeNames, currentSchema.getItems(), openAPI);
        }
    }

    /**
     * Structures become "json" and arrays "array" before the primitive type is inspected. Without
     * an effective type, a JsonSchema maps to "json" and any other schema to "string".
     */
    protected String determineParameterType(OpenApiModelGenerator.SchemaTypeInfo typeInfo) {
        if (typeInfo.isStructure()) {
            return "json";
        } else if (typeInfo.isArray()) {
            return "array";
        }

        Schema<?> schema = typeInfo.getSchema();
        String effectiveType = SchemaTypeHelper.getEffectiveType(schema);
        if (effectiveType == null) {
            if (schema instanceof JsonSchema) {
                return "json";
            }
            return "string";
        }

        String parameterType;
        switch (effectiveType) {
            case "string":
                // The format picks the variant: "date" gives "localDate", "date-time" gives
                // "date", anything else "string".
                parameterType = "date".equals(schema.getFormat()) ? "localDate" : "date-time".equals(schema.getFormat()) ? "date" : "string";
                break;

            case "integer":
                // Only int32 maps to "integer"; int64 or no format maps to "long".
                parameterType = "int32".equals(schema.getFormat()) ? "integer" : "long";
                break;

            case "number":
                // Only float maps to "float"; double or no format maps to "double".
                parameterType = "float".equals(schema.getFormat()) ? "float" : "double";
                break;

            case "boolean":
                parameterType = "boolean";
                break;

            case "object":
            case "map":
                parameterType = "json";
                break;

            case "array":
                parameterType = "array";
                break;

            default:
                // Any unrecognised type is treated as a string.
                parameterType = "string";
                break;
        }

        return parameterType;
    }

    /**
     * An explicit operationId is used as is. Otherwise the key is generated from the HTTP method
     * and the path without its leading slash, so "/pets" and "pets" give the same key.
     */
    protected static String getOrCreateOperationKey(OpenApiPathOperation operation) {
        if (operation.getOperation().getOperationId() != null) {
            return operation.getOperation().getOperationId();
        }
        String operationPath = operation.getPath();
        String pathWithoutLeadingSlash = operationPath.charAt(0) == '/'? operationPath.substring(1) : operationPath;
        return OpenApiUtils.generateOperationId(operation.getHttpMethod(), pathWithoutLeadingSlash);

    }

    /**
     * Holds the generated model and the type names it uses. Model key and name are read from the
     * model's "key" and "name" fields and marked JsonIgnore, so serialising a Result writes only
     * the model definition and the used types.
     */
    public static class Result {
        protected ObjectNode modelDefinition;
        /**
         * Starts as an empty set, so getUsedTypes returns a non-null set until setUsedTypes is
         * called.
         */
        protected Set<String> usedTypes = Collections.emptySet();

        @JsonIgnore
        public String getModelKey() {
            // Returns null when no model is set or the model has no key.
            return modelDefinition != null ? modelDefinition.path("key").asText(null) : null;
        }

        @JsonIgnore
        public String getModelName() {
            return modelDefinition != null ? modelDefinition.path("name").asText(null) : null;
        }

        public ObjectNode getModelDefinition() {
            return modelDefinition;
        }

        public void setModelDefinition(ObjectNode modelDefinition) {
            this.modelDefinition = modelDefinition;
        }

        public Set<String> getUsedTypes() {
            return usedTypes;
        }

        public void setUsedTypes(Set<String> usedTypes) {
            this.usedTypes = usedTypes;
        }
    }

}
