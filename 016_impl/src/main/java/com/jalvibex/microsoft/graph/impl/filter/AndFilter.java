/*
 * Joins its subfilters with "and"; the and method appends and returns this for chaining.
 */
package com.jalvibex.microsoft.graph.impl.filter;

import com.jalvibex.microsoft.graph.api.filter.Filter;

public class AndFilter extends BinaryLogicalFilter {
    
    private static final String AND_OPERATOR = "and";
    
    @Override
    protected String getLogicalOperator() {
        return AND_OPERATOR;
    }
    
    public AndFilter and(Filter query) {
        append(query);
        return this;
    }

}
