/*
 * Joins its child searches with OR; or(...) appends one child and returns this for chaining.
 */
package com.jalvibex.microsoft.graph.impl.search;

public class OrSearch extends BinaryLogicalSearch {

    private static final String OR_OPERATOR = "OR";

    public OrSearch or(Search query) {
        append(query);
        return this;
    }

    @Override
    protected String getLogicalOperator() {
        return OR_OPERATOR;
    }
}
