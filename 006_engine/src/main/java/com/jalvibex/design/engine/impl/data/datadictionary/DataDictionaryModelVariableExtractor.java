/*
 * Reads the "types" object of a data dictionary model and adds one TypeInfo per entry, using the
 * entry's field name as its id. Object types, which are the default when "type" is missing, get a
 * field list built by extractTypeFields from their "properties". Any other type string is stored
 * as a base type. A field's type may come from a "typeRef" that names a type in this or another
 * dictionary; in that case the dictionary key and the dataDictionary scope type are recorded on
 * the field. isBasicType compares names case-insensitively against a fixed set.
 */
package com.jalvibex.design.engine.impl.data.datadictionary;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.design.engine.api.expression.TypeInfo;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.data.ScopedVariableExtractor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DataDictionaryModelVariableExtractor implements ScopedVariableExtractor {

    /**
     * Stored in lowercase so that isBasicType can match after lowercasing with Locale.ROOT; for
     * example "LocalDate" matches "localdate".
     */
    private static final Set<String> BASIC_TYPE_NAMES_LOWERCASED = Set.of("string", "integer", "boolean", "long", "date", "localdate","double", "jsonobject");

    @Override
    public boolean canExtractVariables(Model model) {
        return ModelType.dataDictionary.matches(model);
    }

    @Override
    public ModelVariableInfo extractVariables(Model model) {
        ModelVariableInfo variableInfo = new ModelVariableInfo(model.getKey(), model.getModelType(), model.getName());

        JsonNode modelNode = model.getModelJsonNode();
        if (modelNode == null) {
            return variableInfo;
        }

        Iterator<Entry<String, JsonNode>> typesIterator = modelNode.path("types").fields();
        while (typesIterator.hasNext()) {
            Entry<String, JsonNode> typeField = typesIterator.next();
            String typeName = typeField.getKey();

            JsonNode type = typeField.getValue();
            TypeInfo typeInfo = new TypeInfo();
            typeInfo.setId(typeName);
            typeInfo.setLabel(type.path("label").asText(null));
            typeInfo.setDescription(type.path("description").asText(null));

            // For example, {"type":"string"} becomes a type with base type "string" and no fields,
            // while an entry without "type" is treated as an object.
            String typeType = type.path("type").asText("object");
            if ("object".equals(typeType)) {
                typeInfo.setFields(extractTypeFields(model.getKey(), type.path("properties")));
            } else {
                typeInfo.setBaseType(typeType);
            }

            variableInfo.addType(typeInfo);
        }

        return variableInfo;
    }

    protected Collection<TypeInfo.TypeFieldInfo> extractTypeFields(String modelKey, JsonNode properties) {
        // A missing or non-object "properties" node gives an empty list, so object types never get
        // a null field collection.
        if (!properties.isObject()) {
            return Collections.emptyList();
        }

        Collection<TypeInfo.TypeFieldInfo> fields = new ArrayList<>(properties.size());

        Iterator<Entry<String, JsonNode>> propertyFieldsIterator = properties.fields();
        while (propertyFieldsIterator.hasNext()) {
            Entry<String, JsonNode> propertyField = propertyFieldsIterator.next();
            String name = propertyField.getKey();

            TypeInfo.TypeFieldInfo fieldInfo = new TypeInfo.TypeFieldInfo();
            // The field is added before it is filled, but it is the same object, so the later
            // setters still apply to the entry in the list.
            fields.add(fieldInfo);

            fieldInfo.setName(name);
            JsonNode propertyNode = propertyField.getValue();
            fieldInfo.setDescription(propertyNode.path("description").asText(null));
            fieldInfo.setLabel(propertyNode.path("label").asText(null));
            // The readonly and required flags are set only when true; otherwise they are left
            // untouched.
            if (propertyNode.path("readonly").asBoolean(false)) {
                fieldInfo.setReadonly(Boolean.TRUE);
            }
            if (propertyNode.path("required").asBoolean(false)) {
                fieldInfo.setRequired(Boolean.TRUE);
            }

            String type = propertyNode.path("type").asText("object");
            JsonNode typeRef = propertyNode.path("typeRef");
            // Array fields always keep the type "array"; the element type, if any, goes into the
            // reference type id.
            if ("array".equals(type)) {
                fieldInfo.setType("array");

                if (!typeRef.isMissingNode()) {
                    // A textual typeRef names the element type directly and records no scope.
                    if (typeRef.isTextual()) {
                        fieldInfo.setReferenceTypeId(typeRef.asText());

                    } else if (typeRef.isObject()) {
                        // A missing modelKey falls back to the current model key, and a missing
                        // typeName falls back to "array". For example,
                        // {"modelKey":"dd2","typeName":"Address"} gives reference "Address" scoped
                        // to dictionary dd2. {"typeName":"String"} gives reference "String" with
                        // no scope, because it is a basic type.
                        String typeRefModelKey = typeRef.path("modelKey").asText(modelKey);
                        String typeName = typeRef.path("typeName").asText(type);

                        fieldInfo.setReferenceTypeId(typeName);

                        if (!isBasicType(typeName)) {
                            fieldInfo.setReferenceScopeKey(typeRefModelKey);
                            fieldInfo.setReferenceScopeType(ModelType.dataDictionary.name());
                        }
                    }
                }

            } else {
                // For non-array fields, typeName replaces the field type. The scope is set
                // whenever a key resolves, even for basic types. A textual typeRef has no
                // subfields here, so it falls back to the current model key and the declared type.
                if (!typeRef.isMissingNode()) {
                    String typeRefModelKey = typeRef.path("modelKey").asText(modelKey);
                    String typeName = typeRef.path("typeName").asText(type);

                    fieldInfo.setType(typeName);

                    // The key is empty only when neither the typeRef nor the current model
                    // supplies one; then no scope is recorded.
                    if (StringUtils.isNotEmpty(typeRefModelKey)) {
                        fieldInfo.setReferenceScopeKey(typeRefModelKey);
                        fieldInfo.setReferenceScopeType(ModelType.dataDictionary.name());
                    }

                } else {
                    fieldInfo.setType(type);
                }
            }
        }

        return fields;
    }

    /**
     * A null name counts as not basic, so an array reference with no resolvable name still gets a
     * scope.
     */
    protected boolean isBasicType(String type) {
        if (type == null) {
            return false;
        }
        return BASIC_TYPE_NAMES_LOWERCASED.contains(type.toLowerCase(Locale.ROOT));
    }
}
