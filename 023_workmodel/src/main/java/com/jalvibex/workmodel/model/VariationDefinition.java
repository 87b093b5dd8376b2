package com.jalvibex.workmodel.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One variation parameter of a template. The runtime JSON carries it as {key, name, defaultValue};
 * a null default is left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VariationDefinition {

    protected final String key;
    protected final String name;
    protected final String defaultValue;

    public VariationDefinition(String key, String name, String defaultValue) {
        this.key = key;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
