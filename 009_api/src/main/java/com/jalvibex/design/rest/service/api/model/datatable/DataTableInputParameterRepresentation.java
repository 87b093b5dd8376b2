/*
 * Adds a required flag to the shared parameter bean; as a primitive it reads false until
 * setRequired is called.
 */
package com.jalvibex.design.rest.service.api.model.datatable;

public class DataTableInputParameterRepresentation extends AbstractDataTableParameterRepresentation {

    protected boolean required;

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
