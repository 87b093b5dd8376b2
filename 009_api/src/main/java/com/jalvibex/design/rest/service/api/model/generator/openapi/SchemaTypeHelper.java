package com.jalvibex.design.rest.service.api.model.generator.openapi;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Schema;

import java.util.Set;

/**
 * Reads the type of an OpenAPI schema for both 3.0 (single type) and 3.1 (a set of types, possibly
 * including "null") specifications.
 */
public class SchemaTypeHelper {

    /**
     * The declared type, or for 3.1 the first declared type that is not "null"; null when no type
     * is declared.
     */
    public static String getEffectiveType(Schema<?> schema) {
        if (schema == null) {
            return null;
        }
        if (schema.getType() != null) {
            return schema.getType();
        }
        Set<String> types = schema.getTypes();
        if (types != null) {
            for (String type : types) {
                if (!"null".equals(type)) {
                    return type;
                }
            }
        }
        return null;
    }

    public static boolean isArray(Schema<?> schema) {
        return schema instanceof ArraySchema || "array".equals(getEffectiveType(schema));
    }

    /**
     * A reference (resolved later), an object type or a schema with properties is a structure.
     */
    public static boolean isStructure(Schema<?> schema) {
        return schema != null && (schema.get$ref() != null || schema.getProperties() != null || "object".equals(getEffectiveType(schema)));
    }
}
