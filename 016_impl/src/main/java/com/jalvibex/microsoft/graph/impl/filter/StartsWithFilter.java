package com.jalvibex.microsoft.graph.impl.filter;

/**
 * Function filter rendering "startsWith(attribute,value)" with the value escaped.
 */
public class StartsWithFilter extends FunctionFilter {

    private static final String STARTS_WITH_FUNCTION = "startsWith";

    public StartsWithFilter(String attribute, String value) {
        super(attribute, value);
    }

    @Override
    protected String getFunctionString() {
        return STARTS_WITH_FUNCTION;
    }

}
