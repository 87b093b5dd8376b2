/*
 * Static helpers for the OpenAPI generators: building example JSON for a schema, deriving an
 * operation id from an HTTP method and path, and resolving local $ref schemas and parameters
 * against the document's components. Example generation resolves refs itself and recurses through
 * array items and object properties. It keeps the schemas on the current path in a stack, so a
 * schema met again on that path yields a placeholder string instead of looping.
 */
package com.jalvibex.design.rest.service.api.model.generator.openapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.rest.service.api.model.generator.openapi.OpenApiModelGenerator.ParameterInfo;
import com.jalvibex.design.rest.service.api.model.generator.openapi.OpenApiModelGenerator.SchemaTypeInfo;

import io.swagger.v3.core.util.RefUtils;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenApiUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(OpenApiUtils.class);

    /**
     * Returns pretty-printed JSON of the generated example, or null after logging a warning when
     * serialization fails.
     */
    public static String generateExampleJsonString(ObjectMapper objectMapper, OpenAPI openApi, SchemaTypeInfo schemaType) {
        Object exampleJson = generateExampleJson(schemaType.getSchema(), openApi);
        try {
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(exampleJson);
        } catch (Exception e) {
            LOGGER.warn("Error writing example json", e);
            return null;
        }
    }

    public static Object generateExampleJson(Schema<?> givenSchema, OpenAPI openApi) {
        return generateExampleJson(givenSchema, openApi, new LinkedList<>());
    }

    /**
     * Every call that pushes its schema pops it before returning, so the stack only holds the
     * current path: two Address properties on one type are both expanded, while a Node whose child
     * is a Node gets the recursive-reference text.
     */
    protected static Object generateExampleJson(Schema<?> givenSchema, OpenAPI openApi, Deque<Schema<?>> schemaStack) {
        SchemaTypeInfo schemaType = resolveRefLocallyIfRequired(givenSchema, openApi);
        Schema<?> schema = schemaType.getSchema();

        if (schemaStack.contains(schema)) {
            return "<recursive reference to '" + schemaType.getTypeSimpleName() + "'>";
        }
        schemaStack.push(schema);

        Object result = null;
        if (SchemaTypeHelper.isArray(schema)) {
            // JSON arrays only support one type => we just create an array with one element of the array type as the example
            List<Object> exampleArray = new ArrayList<>();

            Schema<?> itemsSchema = schema.getItems();
            exampleArray.add(generateExampleJson(itemsSchema, openApi, schemaStack));
            result = exampleArray;

        } else if (SchemaTypeHelper.isStructure(schema)) {
            Map<String, Object> exampleObject = new LinkedHashMap<>();

            if (schema.getProperties() != null) {
                for (Entry<String, Schema> property : schema.getProperties().entrySet()) {
                    String propertyName = property.getKey();
                    Schema propertySchema = property.getValue();

                    // An example given on the property is used as it stands, without resolving or
                    // recursing.
                    if (propertySchema.getExample() != null) {
                        exampleObject.put(propertyName, propertySchema.getExample());
                    } else {
                        exampleObject.put(propertyName, generateExampleJson(propertySchema, openApi, schemaStack));
                    }
                }
            }
            result = exampleObject;

        } else {
            // all other types => "Value schemas"
            result = handleValueSchemas(schema);
        }

        schemaStack.pop();
        return result;
    }

    protected static Object handleValueSchemas(Schema<?> schema) {
        String effectiveType = SchemaTypeHelper.getEffectiveType(schema);
        if (effectiveType != null) {
            return handleValueByType(effectiveType, schema.getFormat());
        }
        // Schemas without an effective type give a marker string naming the schema class rather
        // than throwing.
        return "<unhandled> " + schema.getClass().getSimpleName();
    }

    /**
     * Returns fixed sample values per type; date and date-time formats use the current clock, so
     * those examples differ between calls.
     */
    protected static Object handleValueByType(String type, String format) {
        switch (type) {
            case "string":
                return "password".equals(format) ? "***********"
                        : "date".equals(format) ? LocalDate.now().toString()
                        : "date-time".equals(format) ? Instant.now().toString() : "a string value";
            case "integer":
                return 17;
            case "boolean":
                return true;
            case "number":
                return 26.4d;
            default:
                return "<unhandled> " + type;
        }
    }

    /**
     * Builds the id from non-empty segments, each capitalized with the rest lowercased: "GET" and
     * "/users/{id}/orders" give getUsersByIdOrders, and "/a/{x}/{y}" joins the two parameters with
     * And, as in getAByXAndY. A parameter first in the path gets no By, and a null or empty path
     * returns an empty string without the verb.
     */
    public static String generateOperationId(String method, String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }

        String[] segments = path.split("/");
        StringBuilder operationId = new StringBuilder();
        boolean isPreviousSegmentPathParam = false;

        for (String segment : segments) {
            if (!segment.isEmpty()) {
                if (segment.startsWith("{") && segment.endsWith("}")) {
                    segment = segment.substring(1, segment.length() - 1);
                    if (isPreviousSegmentPathParam) {
                        operationId.append("And");
                    } else if (operationId.length() > 0) {
                        operationId.append("By");
                    }
                    operationId.append(capitalizeFirstLetter(segment));
                    isPreviousSegmentPathParam = true;
                } else {
                    operationId.append(capitalizeFirstLetter(segment));
                    isPreviousSegmentPathParam = false;
                }
            }
        }

        return httpVerbToHumanReadableVerb(method) + operationId;
    }

    /**
     * If the schema is a {@code $ref} that can be resolved from the components, the resolved schema is returned together
     * with the original one. Otherwise only the original schema is returned.
     */
    static SchemaTypeInfo resolveRefLocallyIfRequired(Schema<?> original, OpenAPI openApi) {
        // RefUtils.extractSimpleName gives the last name of the reference, so
        // "#/components/schemas/Pet" is looked up as Pet; a ref that cannot be found, or a schema
        // without a ref, returns the original with no resolved schema.
        if (original.get$ref() != null) {
            Pair<String, String> pair = RefUtils.extractSimpleName(original.get$ref());
            Components components = openApi.getComponents();

            if (components != null && components.getSchemas() != null) {
                Schema<?> resolved = components.getSchemas().get(pair.getKey());
                if (resolved != null) {
                    return new SchemaTypeInfo(original, resolved);
                }
            }
        }
        return new SchemaTypeInfo(original, null);
    }

    /**
     * Same lookup as for schemas, but in the components' parameters map.
     */
    static ParameterInfo resolveParameterRefIfRequired(Parameter original, OpenAPI openApi) {
        if (original.get$ref() != null) {
            Pair<String, String> pair = RefUtils.extractSimpleName(original.get$ref());
            Components components = openApi.getComponents();

            if (components != null && components.getParameters() != null) {
                Parameter resolved = components.getParameters().get(pair.getKey());
                if (resolved != null) {
                    return new ParameterInfo(original, resolved);
                }
            }
        }
        return new ParameterInfo(original, null);
    }

    /**
     * POST, PATCH, PUT and DELETE map to create, update, put and delete regardless of case; any
     * other verb is just lowercased, so GET becomes get.
     */
    protected static String httpVerbToHumanReadableVerb(String httpVerb) {
        if ("POST".equalsIgnoreCase(httpVerb)) {
            return "create";
        } else if ("PATCH".equalsIgnoreCase(httpVerb)) {
            return "update";
        } else if ("PUT".equalsIgnoreCase(httpVerb)) {
            return "put";
        } else if ("DELETE".equalsIgnoreCase(httpVerb)) {
            return "delete";
        }

        return httpVerb.toLowerCase();
    }

    /**
     * Uppercases the first character and lowercases the rest, so userId becomes Userid.
     */
    private static String capitalizeFirstLetter(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        return input.substring(0, 1).toUpperCase() + input.substring(1).toLowerCase();
    }
}
