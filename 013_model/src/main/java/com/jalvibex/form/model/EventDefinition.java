/*
 * A Serializable bean for one form event, with five string fields exposed through getters and
 * setters. Because of NON_NULL, Jackson leaves out any field that is still null when writing JSON,
 * so a partly filled event produces only the keys that were set.
 */
package com.jalvibex.form.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * One entry of the form "formModelEvents": the event type and the expression run for it.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class EventDefinition implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization matching instances as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * All five fields are plain strings with no validation. Setters accept null, which then drops
     * the key from JSON output.
     */
    protected String id;
    protected String eventType;
    protected String implementationType;
    protected String expression;
    protected String resultVariable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getImplementationType() {
        return implementationType;
    }

    public void setImplementationType(String implementationType) {
        this.implementationType = implementationType;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getResultVariable() {
        return resultVariable;
    }

    public void setResultVariable(String resultVariable) {
        this.resultVariable = resultVariable;
    }
}
