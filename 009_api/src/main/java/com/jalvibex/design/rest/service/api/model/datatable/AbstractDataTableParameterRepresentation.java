/*
 * Mutable bean holding the name, label and type shared by data table parameter representations.
 * Each getter returns the field as last set, or null until its setter runs.
 */
package com.jalvibex.design.rest.service.api.model.datatable;

public class AbstractDataTableParameterRepresentation {

    protected String name;
    protected String label;
    protected String type;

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
}
