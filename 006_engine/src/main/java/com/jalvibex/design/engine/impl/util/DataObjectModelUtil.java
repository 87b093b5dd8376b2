/*
 * Builds the effective fields of a data object model by merging its own field mappings with the
 * properties of one type in a referenced data dictionary model. Mappings are first read into a map
 * keyed by name. Each dictionary property then either claims and enriches the mapping with the
 * same name or creates a new one, and unclaimed mappings are appended at the end. Dictionary type
 * names become upper-case data object types, following a typeRef one level into the same
 * dictionary when a property has no type.
 */
package com.jalvibex.design.engine.impl.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.runtime.Model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;

public class DataObjectModelUtil {

    /**
     * Order is dictionary properties in JSON order, then leftover mappings. Example: mappings [a
     * (type STRING), z] and properties {a: integer, b: string} give a as STRING, b as STRING, then
     * z. A missing or non-object type gives an empty result even if mappings exist, unless
     * ignoreExceptions is false, in which case it throws.
     */
    public static Collection<FieldMapping> computeEffectiveFieldsWithDataDictionary(JsonNode dataObjectModelJson, String dataDictionaryTypeName, Model referencedDataDictionaryModel, 
        boolean ignoreExceptions) {
        
        JsonNode typesNode = referencedDataDictionaryModel.getModelJsonNode().path("types");
        JsonNode referencedTypeNode = typesNode.path(dataDictionaryTypeName);
        
        // A later mapping with a duplicate name replaces the earlier one but keeps its position.
        // Mappings without a name all share the null key.
        Map<String, FieldMapping> fieldMappingsByName = new LinkedHashMap<>();
        for (JsonNode fieldMappingNode : dataObjectModelJson.path("fieldMappings")) {
            FieldMapping fieldMapping = fromDataObjectFieldMapping(fieldMappingNode);
            fieldMappingsByName.put(fieldMapping.getName(), fieldMapping);
        }
        
        Collection<FieldMapping> fields = new ArrayList<>(fieldMappingsByName.size());
        if (referencedTypeNode.isObject()) {
            JsonNode properties = referencedTypeNode.path("properties");
            
            Iterator<Map.Entry<String, JsonNode>> fieldsIterator = properties.fields();
            while (fieldsIterator.hasNext()) {
                Map.Entry<String, JsonNode> field = fieldsIterator.next();
                
                String dataDictionaryPropertyName = field.getKey();
                JsonNode dataDictionaryPropertyDefinition = field.getValue(); // by-default, we use the metadata from the data dictionary

                // Removing rather than reading marks the mapping as consumed, so it is not
                // appended again with the leftovers.
                FieldMapping fieldMapping = fieldMappingsByName.remove(dataDictionaryPropertyName);
                if (fieldMapping == null) { // new field
                    fieldMapping = new FieldMapping();
                    
                    // only for new fields do we use the key/name of the data dictionary property
                    fieldMapping.setName(dataDictionaryPropertyName);
                }

                // An explicit type on the data object wins; the dictionary type is used only when
                // that type is null or empty.
                if (StringUtils.isEmpty(fieldMapping.getType())) {
                    // default type is obtained from type/typeRef
                    setIfNotEmpty(dataDictionaryToRestDataObjectType(dataDictionaryPropertyDefinition, typesNode), fieldMapping::setType);
                }
                
                // the rest of the properties are only copied over (even if fieldMapping already exists)
                
                setIfNotEmpty(dataDictionaryPropertyDefinition.path("label").asText(dataDictionaryPropertyName), fieldMapping::setLabel);
                // The label falls back to the property name and overwrites an existing label. The
                // description changes only when the dictionary has a non-empty one.
                setIfNotEmpty(dataDictionaryPropertyDefinition.path("description").asText(null), fieldMapping::setDescription);
                
                // readonly and required can only be switched on here: a false or missing flag in
                // the dictionary leaves the mapping's own flag untouched.
                if (dataDictionaryPropertyDefinition.path("readonly").asBoolean(false)) {
                    fieldMapping.setReadonly(true);
                }
                if (dataDictionaryPropertyDefinition.path("required").asBoolean(false)) {
                    fieldMapping.setRequired(true);
                }
                
                fields.add(fieldMapping);
            }
            
            // leftover fields that weren't part of the data dict
            fields.addAll(fieldMappingsByName.values());
            
        } else if (!ignoreExceptions) {
            throw new FlowableObjectNotFoundException(
                "Referenced type '" + dataDictionaryTypeName + "' not found in data dictionary '" + referencedDataDictionaryModel.getName() + "'");
        }
        
        return fields;
    }
    
    /**
     * Missing text attributes become null and missing booleans false. defaultValue is kept only
     * when present, so an explicit JSON null is stored as a null node.
     */
    public static FieldMapping fromDataObjectFieldMapping(JsonNode fieldMappingNode) {
        FieldMapping fieldMapping = new FieldMapping();
        fieldMapping.setLabel(fieldMappingNode.path("label").asText(null));
        fieldMapping.setName(fieldMappingNode.path("name").asText(null));
        fieldMapping.setType(fieldMappingNode.path("type").asText(null));
        fieldMapping.setLookupId(fieldMappingNode.path("lookupId").asBoolean(false));
        if (fieldMappingNode.path("readonly").asBoolean(false)) {
            fieldMapping.setReadonly(true);
        }
        JsonNode defaultValue = fieldMappingNode.path("defaultValue");
        if (!defaultValue.isMissingNode()) {
            fieldMapping.setDefaultValue(defaultValue);
        }
        fieldMapping.setDescription(fieldMappingNode.path("description").asText(null));
        fieldMapping.setDataObjectModelKey(fieldMappingNode.path("dataObjectModelKey").asText(null));
        fieldMapping.setDataObjectModelRelationshipType(fieldMappingNode.path("dataObjectModelRelationshipType").asText(null));
        return fieldMapping;
    }
    
    /**
     * Null and empty strings are skipped, so an existing value is never overwritten with nothing.
     */
    protected static void setIfNotEmpty(String value, Consumer<String> valueConsumer) {
        if (StringUtils.isNotEmpty(value)) {
            valueConsumer.accept(value);
        }
    }
    
    /**
     * Examples: integer gives INT, localDate gives LOCAL-DATE, array, object and jsonObject give
     * JSON, and string gives STRING. A property with no type and no resolvable typeRef counts as
     * object, so it becomes JSON.
     */
    protected static String dataDictionaryToRestDataObjectType(JsonNode dataDictionaryPropertyDefinition, JsonNode typesNode) {

        String dataDictionaryType = dataDictionaryPropertyDefinition.path("type").asText(null);
        if (StringUtils.isEmpty(dataDictionaryType)) {
            dataDictionaryType = getTypeFromReferencedType(dataDictionaryPropertyDefinition, typesNode);
            if (dataDictionaryType == null) {
                dataDictionaryType = "object";
            }
        }
        
        switch (dataDictionaryType) {
            case "integer":
                return "INT";
            case "localDate":
                return "LOCAL-DATE";
            case "array":
            case "object":
            case "jsonObject":
                return "JSON";
            default:
                return dataDictionaryType.toUpperCase();
        }
    }
    
    /**
     * Resolves only one level and returns the referenced type's own type as is. A modelKey always
     * throws, whatever ignoreExceptions says; a missing or unknown typeName gives null.
     */
    protected static String getTypeFromReferencedType(JsonNode dataDictionaryPropertyDefinition, JsonNode typesNode) {
        JsonNode typeRefNode = dataDictionaryPropertyDefinition.path("typeRef");
        if (typeRefNode.has("modelKey")) {
            throw new FlowableException("TypeRef with modelKey not yet supported: " + dataDictionaryPropertyDefinition);
        }
        
        String refTypeName = typeRefNode.path("typeName").asText(null);
        if (refTypeName != null && typesNode.has(refTypeName)) {
            return typesNode.path(refTypeName).path("type").asText(null);
        }
        
        return null;
    }
}
