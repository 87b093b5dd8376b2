/*
 * Turns the component schemas of an OpenAPI document into a data-dictionary model: a JSON object
 * with key, name and a types map, returned wrapped in Result. Each component schema goes through
 * addType, which runs a Supplier around generateDataDictionaryType only when the type name is not
 * yet in the shared types node. That method writes the label and then either the object's
 * properties through generateDataDictionaryProperty, an array's item reference through
 * handleArray, or a basic type. Properties and arrays that point at named types loop back into
 * addType, so the types node is both the output and the record of types already built.
 */
package com.jalvibex.design.rest.service.api.model.generator.openapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.rest.service.api.model.generator.GeneratorContext;
import com.jalvibex.design.rest.service.api.model.generator.GeneratorMessage;
import com.jalvibex.design.rest.service.api.model.generator.openapi.OpenApiModelGenerator.SchemaTypeInfo;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;

public class OpenApiToDataDictionaryGenerator {

    protected final ObjectMapper objectMapper;
    /**
     * Supplies the model key and name and the optional list of type names allowed at top level.
     */
    protected final OpenApiGeneratorSettings.DataDictionaryModelSettings settings;

    public OpenApiToDataDictionaryGenerator(ObjectMapper objectMapper, OpenApiGeneratorSettings.DataDictionaryModelSettings settings) {
        this.objectMapper = objectMapper;
        this.settings = settings;
    }

    public Result generateDataDictionary(OpenAPI openApi, GeneratorContext context) {
        // A key is required; the name falls back to the key when null or empty, so key "orders"
        // with no name yields name "orders".
        if (settings.getModelKey() == null) {
            throw new FlowableIllegalArgumentException("Missing key for dataDictionary model in GeneratorSettings");
        }

        ObjectNode dataDictionary = objectMapper.createObjectNode();
        dataDictionary.put("key", settings.getModelKey());

        String modelName = settings.getModelName();
        if (StringUtils.isEmpty(modelName)) {
            modelName = settings.getModelKey();
        }
        dataDictionary.put("name", modelName);

        ObjectNode typesNode = dataDictionary.putObject("types");

        // A document without components or schemas produces a model with an empty types object
        // rather than failing.
        Map<String, Schema> schemas = openApi.getComponents() != null && openApi.getComponents().getSchemas() != null
                ? openApi.getComponents().getSchemas() : Map.of();
        for (Map.Entry<String, Schema> schemaEntry : schemas.entrySet()) {
            // Component entries may themselves be $ref schemas, so they are resolved before
            // generation.
            SchemaTypeInfo schemaTypeInfo = OpenApiUtils.resolveRefLocallyIfRequired(schemaEntry.getValue(), openApi);
            // The null property name marks a top-level type, which makes addType apply the include
            // filter and skip the recursion message.
            addType(typesNode, schemaEntry.getKey(), () ->
                    generateDataDictionaryType(schemaEntry.getKey(), typesNode, schemaTypeInfo, openApi, context), null, context);
        }

        Result result = new Result();
        result.setModelDefinition(dataDictionary);
        return result;
    }

    protected ObjectNode generateDataDictionaryType(String typeName, ObjectNode typesNode, SchemaTypeInfo schema,
            OpenAPI openApi, GeneratorContext context) {

        // The type node is registered in typesNode before its properties are walked, so a property
        // referring back to this type finds the name present in addType and is not generated
        // again, which ends self-referencing recursion.
        ObjectNode typeNode = typesNode.putObject(typeName);
        Schema<?> openApiSchema = schema.getSchema();

        if (openApiSchema.getTitle() != null) {
            typeNode.put("label", openApiSchema.getTitle());
        } else {
            typeNode.put("label", typeName); // At least the type name
        }

        if (SchemaTypeHelper.isStructure(openApiSchema)) {
            typeNode.put("type", "object");

            ObjectNode objectTypePropertiesNode = typeNode.putObject("properties");
            if (openApiSchema.getProperties() != null) {

                for (Entry<String, Schema> property : openApiSchema.getProperties().entrySet()) {
                    String schemaPropertyName = property.getKey();
                    SchemaTypeInfo propertySchema = OpenApiUtils.resolveRefLocallyIfRequired(property.getValue(), openApi);

                    ObjectNode propertyNode = objectTypePropertiesNode.putObject(schemaPropertyName);
                    generateDataDictionaryProperty(typesNode, schemaPropertyName, propertyNode, propertySchema, openApi, context);

                    // Required comes from the enclosing type's schema info, checked after the
                    // property node has been filled.
                    if (schema.isRequiredProperty(schemaPropertyName)) {
                        propertyNode.put("required", true);
                    }
                }
                return typeNode;
            }

        } else if (SchemaTypeHelper.isArray(openApiSchema)) {
            typeNode.put("type", "array");
            SchemaTypeInfo itemsSchema = OpenApiUtils.resolveRefLocallyIfRequired(openApiSchema.getItems(), openApi);
            handleArray(typesNode, typeNode, openApi, itemsSchema, null, context);
        } else {
            // Top-level value types get only their basic type plus a placeholder description;
            // toDataDictionaryType throws for anything but string, integer, number and boolean.
            typeNode.put("type", toDataDictionaryType(openApiSchema));
            typeNode.put("description", schema.getTypeSimpleName() + " not yet implemented");
        }
        return typeNode;
    }

    protected void generateDataDictionaryProperty(ObjectNode typesNode, String propertyName, ObjectNode propertyNode, SchemaTypeInfo propertySchemaType,
            OpenAPI openApi, GeneratorContext context) {

        Schema<?> propertySchema = propertySchemaType.getSchema();
        SchemaTypeInfo schemaTypeInfo = OpenApiUtils.resolveRefLocallyIfRequired(propertySchema, openApi);

        if (propertySchema.getTitle() != null) {
            propertyNode.put("label", propertySchema.getTitle());
        } else {
            propertyNode.put("label", propertyName);
        }

        if (propertySchema.getDescription() != null) {
            propertyNode.put("description", propertySchema.getDescription());
        }

        // Here required is asked of the property's own schema info, separate from the
        // enclosing-type check in generateDataDictionaryType.
        boolean required = propertySchemaType.isRequiredProperty(propertyName);
        if (required) {
            propertyNode.put("required", true);
        }

        if (schemaTypeInfo.isStructure()) {

            // A named referenced structure becomes a typeRef and is built once through addType
            // with the property name; an inline object with no type name is stored as jsonObject
            // instead.
            String referencedTypeName = propertySchemaType.getTypeSimpleName();

            if (StringUtils.isNotEmpty(referencedTypeName)) {
                ObjectNode typeRef = propertyNode.putObject("typeRef");
                typeRef.put("typeName", referencedTypeName);

                addType(typesNode, referencedTypeName, () ->
                        generateDataDictionaryType(referencedTypeName, typesNode, propertySchemaType, openApi, context), propertyName, context);
            } else {
                propertyNode.put("type", "jsonObject");
            }

        } else if (schemaTypeInfo.isArray()) {

            propertyNode.put("type", "array");
            SchemaTypeInfo itemsSchema = OpenApiUtils.resolveRefLocallyIfRequired(propertySchema.getItems(), openApi);
            // Array properties pass their name on, so item types reached from them bypass the
            // include filter in addType.
            handleArray(typesNode, propertyNode, openApi, itemsSchema, propertyName, context);

        } else {
            String basicType = toDataDictionaryType(propertySchema);
            propertyNode.put("type", basicType);

            // Constraints are only added for basic types, never for object or array properties.
            addConstraints(basicType, propertySchema, propertyNode);
        }
    }

    /**
     * Writes a typeRef into the array node: a named item type is referenced by name and generated
     * if missing, while unnamed items get a basic type name such as long; any other unnamed item
     * type makes toDataDictionaryType throw.
     */
    protected void handleArray(ObjectNode typesNode, ObjectNode arrayNode, OpenAPI openApi, SchemaTypeInfo itemsSchema, String propertyName, GeneratorContext context) {
        ObjectNode typeRef = arrayNode.putObject("typeRef");

        if (StringUtils.isNotEmpty(itemsSchema.getTypeSimpleName())) {
            String referencedTypeName = itemsSchema.getTypeSimpleName();
            typeRef.put("typeName", referencedTypeName);

            if (StringUtils.isNotEmpty(itemsSchema.getTypeSimpleName()) && !typesNode.has(itemsSchema.getTypeSimpleName())) {
                addType(typesNode, itemsSchema.getTypeSimpleName(), () ->
                        generateDataDictionaryType(referencedTypeName, typesNode, itemsSchema, openApi, context), propertyName, context);
            }
        } else {
            String basicTypeName = toDataDictionaryType(itemsSchema.getSchema());
            typeRef.put("typeName", basicTypeName);
        }
    }

    protected void addConstraints(String dataDictionaryType, Schema<?> propertySchema, ObjectNode propertyNode) {

        // Numeric bounds are written as longs for integer and long types and as doubles otherwise;
        // for example minimum 1.5 on an int32 property becomes min 1 because longValue drops the
        // fraction.
        BigDecimal minimum = propertySchema.getMinimum();
        BigDecimal maximum = propertySchema.getMaximum();
        if (minimum != null || maximum != null) {

            ObjectNode constraints = getOrSetObjectNode(propertyNode, "constraints");
            if (minimum != null) {
                if ("integer".equals(dataDictionaryType) || "long".equals(dataDictionaryType)) {
                    constraints.put("min", minimum.longValue());
                } else {
                    constraints.put("min", minimum.doubleValue());
                }
            }
            if (maximum != null) {
                if ("integer".equals(dataDictionaryType) || "long".equals(dataDictionaryType)) {
                    constraints.put("max", maximum.longValue());
                } else {
                    constraints.put("max", maximum.doubleValue());
                }
            }
        }

        // Length bounds share the same constraints object as the numeric bounds through
        // getOrSetObjectNode, so both can appear together.
        Integer minLength = propertySchema.getMinLength();
        Integer maxLength = propertySchema.getMaxLength();
        if (minLength != null || maxLength != null) {

            ObjectNode constraints = getOrSetObjectNode(propertyNode, "constraints");
            if (minLength != null) {
                constraints.put("minLength", minLength);
            }
            if (maxLength != null) {
                constraints.put("maxLength", maxLength);
            }
        }
    }

    /**
     * Returns the existing child object under name or creates it; an existing child that is not an
     * object makes it throw FlowableException.
     */
    protected ObjectNode getOrSetObjectNode(ObjectNode propertiesNode, String name) {
        ObjectNode result = null;

        JsonNode jsonNode = propertiesNode.get(name);
        if (jsonNode != null) {
            if (jsonNode instanceof ObjectNode) {
                result = (ObjectNode) jsonNode;
            } else {
                throw new FlowableException("Expected '" + name + "' to be an ObjectNode");
            }
        } else {
            result = propertiesNode.putObject(name);
        }

        return result;
    }

    void addType(ObjectNode typesNode, String typeName, Supplier<ObjectNode> typeDefProducer, String propertyName, GeneratorContext context) {
        // A type already present when added from a property may be a cycle, so a message is
        // recorded in the context; generation still continues and the existing definition is kept.
        if (typesNode.has(typeName) && propertyName != null) {
            // Trying to add already present type from a property => possible recursion
            context.addMessage(new GeneratorMessage("The Open API specification contains a recursion caused by a property named '%s'. "
                    + "The affected type is '%s'.", propertyName, typeName));
        }
        
        // The include list only filters top-level additions: a null or empty list admits every
        // type, and with list [Pet] a component Owner is skipped but still added when a Pet
        // property refers to it.
        List<String> includeDataDictionaryTypes = settings.getDataTypesInclude();
        if ((includeDataDictionaryTypes != null && propertyName == null) &&
                !includeDataDictionaryTypes.isEmpty() && !includeDataDictionaryTypes.contains(typeName)) {
            return;
        }
            
        // The supplier runs only for missing names; it registers the name itself before walking
        // properties, and set then stores the returned node under that name.
        if (!typesNode.has(typeName)) {
            typesNode.set(typeName, typeDefProducer.get());
        }
    }

    /**
     * Maps the effective type and format: string with date gives localDate, string with date-time
     * gives date, integer with int32 gives integer and any other or no format gives long, number
     * with float gives float and otherwise double. A null effective type or any other type throws
     * FlowableException.
     */
    protected static String toDataDictionaryType(Schema<?> schema) {
        String effectiveType = SchemaTypeHelper.getEffectiveType(schema);

        if (effectiveType == null) {
            throw new FlowableException("Unsupported schema type: " + schema.getClass().getSimpleName());
        }

        switch (effectiveType) {
            case "string":
                return "date".equals(schema.getFormat()) ? "localDate"
                        : "date-time".equals(schema.getFormat()) ? "date" : "string";
            case "integer":
                return "int32".equals(schema.getFormat()) ? "integer" : "long";
            case "number":
                return "float".equals(schema.getFormat()) ? "float" : "double";
            case "boolean":
                return "boolean";
            default:
                throw new FlowableException("Unsupported schema type: " + effectiveType);
        }
    }

    /**
     * Holds the generated model; generateDataDictionary sets it once before returning.
     */
    public static class Result {

        protected ObjectNode modelDefinition;

        public ObjectNode getModelDefinition() {
            return modelDefinition;
        }

        public void setModelDefinition(ObjectNode modelDefinition) {
            this.modelDefinition = modelDefinition;
        }
    }
}
