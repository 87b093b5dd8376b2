/*
 * Validation rule bean whose constructor passes the "rule" id to the base class. Parameters start
 * as null and become an ArrayList on the first addParameter call. setParameters puts in the
 * caller's own list, and later adds then write into that list.
 */
package com.jalvibex.palette.model.property;

import java.util.ArrayList;
import java.util.List;

/**
 * Validation rule stored under the "rule" id: a rule known by name, with an optional url and
 * name/value parameters kept in document order.
 */
public class NamedRule extends BasePropertyValidationRule {

    public static String NAMED_ID = "rule";

    protected String name;
    protected String url;
    protected List<Parameter> parameters;

    public NamedRule() {
        super(NAMED_ID);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Null until a parameter is added or a list is set, so callers must check.
     */
    public List<Parameter> getParameters() {
        return parameters;
    }

    public void addParameter(Parameter parameter) {
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        parameters.add(parameter);
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * A static nested class, so a Parameter is built without any NamedRule. Its name and value are
     * plain strings without checks.
     */
    public static class Parameter {
        protected String name;
        protected String value;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
