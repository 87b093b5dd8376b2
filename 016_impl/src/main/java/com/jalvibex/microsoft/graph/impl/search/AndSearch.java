/*
 * Joins its child searches with AND; and(...) appends one child and returns this, so calls can
 * chain.
 */
package com.jalvibex.microsoft.graph.impl.search;

public class AndSearch extends BinaryLogicalSearch {

    private static final String AND_OPERATOR = "AND";

    @Override
    protected String getLogicalOperator() {
        return AND_OPERATOR;
    }

    public AndSearch and(Search query) {
        append(query);
        return this;
    }
}
