/*
 * Holds a function type and its parameters, keyed by parameter name.
 */
package com.jalvibex.editor.language.json.model;

import java.util.HashMap;
import java.util.Map;

public class FunctionInfo {

    protected String functionType;
    protected Map<String, FunctionInfoParameter> parameterMap = new HashMap<>();

    public String getFunctionType() {
        return functionType;
    }

    public void setFunctionType(String functionType) {
        this.functionType = functionType;
    }

    public void addParameter(String name, String type, Object value) {
        if (value != null) {
            // Null values are dropped. A repeated name replaces the earlier parameter.
            parameterMap.put(name, new FunctionInfoParameter(name, type, value));
        }
    }

    public Map<String, FunctionInfoParameter> getParameterMap() {
        return parameterMap;
    }

    public void setParameterMap(Map<String, FunctionInfoParameter> parameterMap) {
        // Replaces the map outright. The getter returns this same map, so changes made through it
        // show up here.
        this.parameterMap = parameterMap;
    }
}
