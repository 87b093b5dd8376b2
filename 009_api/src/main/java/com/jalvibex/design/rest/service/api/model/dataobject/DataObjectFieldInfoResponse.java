/*
 * Response body for a data object's field info. It holds the effective fields, plus related data
 * objects keyed by string, each with its own key, name and fields. NON_NULL leaves null members
 * out of the JSON. Because addField creates its list lazily, an object that never received a field
 * serializes with no fields entry rather than an empty array.
 */
package com.jalvibex.design.rest.service.api.model.dataobject;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.jalvibex.design.engine.impl.util.FieldMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataObjectFieldInfoResponse {

    protected Collection<FieldMapping> fields;
    protected Map<String, RelatedDataObjectInfo> relatedDataObjects;

    public Collection<FieldMapping> getFields() {
        return fields;
    }

    /**
     * Creates the list on the first add. After setFields, adds go into whatever collection was
     * set.
     */
    public void addField(FieldMapping fieldMapping) {
        if (fields == null) {
            fields = new ArrayList<>();
        }
        fields.add(fieldMapping);
    }

    public void setFields(Collection<FieldMapping> fields) {
        this.fields = fields;
    }

    public Map<String, RelatedDataObjectInfo> getRelatedDataObjects() {
        return relatedDataObjects;
    }

    public void setRelatedDataObjects(Map<String, RelatedDataObjectInfo> relatedDataObjects) {
        this.relatedDataObjects = relatedDataObjects;
    }

    /**
     * Entry in relatedDataObjects. It follows the same lazy-list and NON_NULL rules as the outer
     * class.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class RelatedDataObjectInfo {

        protected String key;
        protected String name;
        protected Collection<FieldMapping> fields;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Collection<FieldMapping> getFields() {
            return fields;
        }

        public void addField(FieldMapping fieldMapping) {
            if (fields == null) {
                fields = new ArrayList<>();
            }
            fields.add(fieldMapping);
        }

        public void setFields(Collection<FieldMapping> fields) {
            this.fields = fields;
        }
    }
}
