/*
 * Compare filter using "eq", with string or int values escaped by FilterUtils before encoding.
 */
package com.jalvibex.microsoft.graph.impl.filter;

public class EqualsFilter extends CompareFilter {

    private static final String EQUALS_OPERATOR = "eq";

    public EqualsFilter(String attribute, String value) {
        super(attribute, FilterUtils.escape(value));
    }

    public EqualsFilter(String attribute, int value) {
        super(attribute, FilterUtils.escape(value));
    }

    @Override
    protected String getCompareString() {
        return EQUALS_OPERATOR;
    }

}
