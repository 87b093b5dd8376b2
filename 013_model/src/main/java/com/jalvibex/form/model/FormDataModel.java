package com.jalvibex.form.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * One entry of the form "dataModel" map, keyed by name; type is a FormDataModelTypes value and mode a FormDataModelModes value.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class FormDataModel implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String type;
    protected String dataObjectDefinitionKey;
    protected String mode;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDataObjectDefinitionKey() {
        return dataObjectDefinitionKey;
    }

    public void setDataObjectDefinitionKey(String dataObjectDefinitionKey) {
        this.dataObjectDefinitionKey = dataObjectDefinitionKey;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
