package com.jalvibex.editor.language.json.model;

/**
 * One function parameter. The value is kept as text, since it is written as an XML attribute.
 */
public class FunctionInfoParameter {

    protected final String name;
    protected final String type;
    protected final String value;

    public FunctionInfoParameter(String name, String type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value != null ? value.toString() : null;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
