/*
 * Compare filter using "ge"; the Instant is written as its ISO-8601 text without escaping.
 */
package com.jalvibex.microsoft.graph.impl.filter;

import java.time.Instant;

public class GreaterThanOrEqualsFilter extends CompareFilter {

    private static final String GREATER_THAN_OR_EQUALS = "ge";

    public GreaterThanOrEqualsFilter(String attribute, Instant value) {
        super(attribute, value.toString());
    }

    @Override
    protected String getCompareString() {
        return GREATER_THAN_OR_EQUALS;
    }

}
