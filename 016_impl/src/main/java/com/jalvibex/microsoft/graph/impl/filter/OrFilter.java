package com.jalvibex.microsoft.graph.impl.filter;

import com.jalvibex.microsoft.graph.api.filter.Filter;

/**
 * Joins its subfilters with "or"; the or method appends and returns this for chaining.
 */
public class OrFilter extends BinaryLogicalFilter {

    private static final String OR_OPERATOR = "or";

    public OrFilter or(Filter query) {
        append(query);
        return this;
    }

    @Override
    protected String getLogicalOperator() {
        return OR_OPERATOR;
    }

}
