/*
 * Mutable holder for one comparison operand, with a getter and setter per field and no checks or
 * logic; each field stays null until its setter is called, so readers must handle null for any
 * part not filled in.
 */
package com.jalvibex.editor.language.json.model;

/**
 * One side of a condition builder comparison: a variable, constant or value, with its rendered
 * expression value and an optional function applied to it.
 */
public class VariableInfo {

    protected String name;
    protected String type;
    /**
     * Kept apart from valueText; both are plain strings and neither is derived from the other
     * here.
     */
    protected String value;
    protected String valueText;
    protected String variableScope;
    protected String variableType;
    /**
     * Stays null when no function is applied to the operand.
     */
    protected FunctionInfo functionInfo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueText() {
        return valueText;
    }

    public void setValueText(String valueText) {
        this.valueText = valueText;
    }

    public String getVariableScope() {
        return variableScope;
    }

    public void setVariableScope(String variableScope) {
        this.variableScope = variableScope;
    }

    public String getVariableType() {
        return variableType;
    }

    public void setVariableType(String variableType) {
        this.variableType = variableType;
    }

    public FunctionInfo getFunctionInfo() {
        return functionInfo;
    }

    public void setFunctionInfo(FunctionInfo functionInfo) {
        this.functionInfo = functionInfo;
    }
}
