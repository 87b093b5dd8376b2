/*
 * Mutable bean describing one field of a data object: name, label, type and description, a JSON
 * default value, three boolean flags, and a key plus relationship type naming another data object
 * model. Every property has a plain getter and setter with no validation. Callers may therefore
 * fill it in several steps and overwrite earlier values; anything never set stays null or false.
 */
package com.jalvibex.design.engine.impl.util;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * One field of a data object, as read from its field mappings and completed from a data
 * dictionary type.
 */
public class FieldMapping {

    protected String name;
    protected String label;
    protected String type;
    protected String description;
    /**
     * Kept as a JsonNode so the default can be any JSON value (text, number or object) without
     * conversion. Null means no default was set.
     */
    protected JsonNode defaultValue;
    /**
     * The three flags are false until their setters are called.
     */
    protected boolean lookupId;
    protected boolean readonly;
    protected boolean required;
    /**
     * These two stay null unless set. Nothing here checks that they are set together.
     */
    protected String dataObjectModelKey;
    protected String dataObjectModelRelationshipType;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public JsonNode getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(JsonNode defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isLookupId() {
        return lookupId;
    }

    public void setLookupId(boolean lookupId) {
        this.lookupId = lookupId;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getDataObjectModelKey() {
        return dataObjectModelKey;
    }

    public void setDataObjectModelKey(String dataObjectModelKey) {
        this.dataObjectModelKey = dataObjectModelKey;
    }

    public String getDataObjectModelRelationshipType() {
        return dataObjectModelRelationshipType;
    }

    public void setDataObjectModelRelationshipType(String dataObjectModelRelationshipType) {
        this.dataObjectModelRelationshipType = dataObjectModelRelationshipType;
    }
}
