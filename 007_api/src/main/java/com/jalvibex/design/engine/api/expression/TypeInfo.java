/*
 * Describes one variable type with an id, label and description. It holds either a base type or a
 * collection of fields, each described by the nested TypeFieldInfo. Both classes are mutable
 * holders whose fields stay null until set, and setFields keeps the caller's collection. Which of
 * base type or fields is filled in is not checked here.
 */
package com.jalvibex.design.engine.api.expression;

import java.util.Collection;

/**
 * A variable type: an object type with fields, or a type based on another (base) type.
 */
public class TypeInfo {

    protected String id;
    protected String label;
    protected String description;
    /**
     * The id of the type this one is based on, or null for an object type.
     */
    protected String baseType;
    /**
     * The fields of an object type; null until setFields runs.
     */
    protected Collection<TypeFieldInfo> fields;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBaseType() {
        return baseType;
    }

    public void setBaseType(String baseType) {
        this.baseType = baseType;
    }

    public Collection<TypeFieldInfo> getFields() {
        return fields;
    }

    /**
     * Stores the caller's collection itself, so later changes to it show through getFields.
     */
    public void setFields(Collection<TypeFieldInfo> fields) {
        this.fields = fields;
    }

    /**
     * A field of an object type. The reference type id names the element type of an array; the
     * reference scope names the model defining the referenced type.
     */
    public static class TypeFieldInfo {

        /**
         * Type, reference id and reference scope are all plain strings. The reference scope type
         * is a string here, whereas BeanInfo uses a ModelType.
         */
        protected String name;
        protected String label;
        protected String description;
        protected String type;
        /**
         * Boolean wrappers allow null, so "not given" stays distinct from false.
         */
        protected Boolean readonly;
        protected Boolean required;
        /**
         * Filled for fields whose element type is given by id.
         */
        protected String referenceTypeId;
        protected String referenceScopeKey;
        protected String referenceScopeType;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Returns null when the flag was never set, so callers unboxing it must handle null.
         */
        public Boolean getReadonly() {
            return readonly;
        }

        public void setReadonly(Boolean readonly) {
            this.readonly = readonly;
        }

        /**
         * Returns null when unset, like getReadonly.
         */
        public Boolean getRequired() {
            return required;
        }

        public void setRequired(Boolean required) {
            this.required = required;
        }

        public String getReferenceTypeId() {
            return referenceTypeId;
        }

        public void setReferenceTypeId(String referenceTypeId) {
            this.referenceTypeId = referenceTypeId;
        }

        public String getReferenceScopeKey() {
            return referenceScopeKey;
        }

        public void setReferenceScopeKey(String referenceScopeKey) {
            this.referenceScopeKey = referenceScopeKey;
        }

        public String getReferenceScopeType() {
            return referenceScopeType;
        }

        public void setReferenceScopeType(String referenceScopeType) {
            this.referenceScopeType = referenceScopeType;
        }
    }
}
