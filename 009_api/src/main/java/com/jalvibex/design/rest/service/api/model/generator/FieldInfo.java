/*
 * Mutable bean describing one field of an entity: name, label, type, description, several flags
 * and a maximum length. All access goes through plain getters and setters that store values
 * without checks.
 */
package com.jalvibex.design.rest.service.api.model.generator;

/**
 * A field of a described entity (for example a Salesforce object field).
 */
public class FieldInfo {

    protected String name;
    protected String label;
    protected String type;
    protected String description;
    /**
     * Starts as Boolean.FALSE so an unset field reads as not required, but setRequired(null) still
     * stores null, so getRequired can return null.
     */
    protected Boolean required = Boolean.FALSE;
    /**
     * Has no default, unlike required, so getReadonly returns null until set, and unboxing that
     * null into a boolean throws NullPointerException.
     */
    protected Boolean readonly;
    /**
     * These primitive flags start false and cannot be null, so an unset flag cannot be told apart
     * from an explicit false.
     */
    protected boolean createable;
    protected boolean updateable;
    protected boolean nameField;
    protected boolean idLookupField;
    protected boolean customField;
    /**
     * Reads 0 when never set; no range is enforced, so any int, negative included, is stored as
     * given.
     */
    protected int maxLength;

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

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Boolean getReadonly() {
        return readonly;
    }

    public void setReadonly(Boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isCreateable() {
        return createable;
    }

    public void setCreateable(boolean createable) {
        this.createable = createable;
    }

    public boolean isUpdateable() {
        return updateable;
    }

    public void setUpdateable(boolean updateable) {
        this.updateable = updateable;
    }

    public boolean isNameField() {
        return nameField;
    }

    public void setNameField(boolean nameField) {
        this.nameField = nameField;
    }

    public boolean isIdLookupField() {
        return idLookupField;
    }

    public void setIdLookupField(boolean idLookupField) {
        this.idLookupField = idLookupField;
    }

    public boolean isCustomField() {
        return customField;
    }

    public void setCustomField(boolean customField) {
        this.customField = customField;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
