package com.jalvibex.microsoft.graph.impl.filter;

import java.time.Instant;

/**
 * Compare filter using "le"; the Instant is written as its ISO-8601 text without escaping.
 */
public class LessThanOrEqualsFilter extends CompareFilter {

    private static final String LESS_THAN_OR_EQUALS = "le";

    public LessThanOrEqualsFilter(String attribute, Instant value) {
        super(attribute, value.toString());
    }

    @Override
    protected String getCompareString() {
        return LESS_THAN_OR_EQUALS;
    }

}
