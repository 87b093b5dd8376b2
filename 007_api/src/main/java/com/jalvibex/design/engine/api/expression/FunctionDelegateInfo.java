/*
 * Holds the prefix, name, description and parameter list of one expression function; every field
 * stays null until set.
 */
package com.jalvibex.design.engine.api.expression;

import java.util.List;

/**
 * A function usable in expressions as prefix:name(parameters), read from JSON resources.
 */
public class FunctionDelegateInfo {

    protected String prefix;
    protected String name;
    protected String description;
    /**
     * A List, so parameters keep their position.
     */
    protected List<FunctionParameterInfo> parameters;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<FunctionParameterInfo> getParameters() {
        return parameters;
    }

    /**
     * Keeps the caller's list rather than a copy.
     */
    public void setParameters(List<FunctionParameterInfo> parameters) {
        this.parameters = parameters;
    }
}
