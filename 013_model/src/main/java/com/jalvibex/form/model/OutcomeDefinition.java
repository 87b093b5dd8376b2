package com.jalvibex.form.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * One entry of the form "outcomes": the value stored in the outcome variable and its button label.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class OutcomeDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String label;
    protected String value;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
