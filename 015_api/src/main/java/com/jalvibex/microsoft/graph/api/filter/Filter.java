package com.jalvibex.microsoft.graph.api.filter;

/**
 * Contract for filter expression objects
 *
 */
public interface Filter {

    /**
     * Will return the encoded MS Graph JSON API filter expression
     */
    String encode();

    /**
     * Will append the encoded MS Graph JSON API filter expression to the given string builder.
     *
     * @param stringBuilder
     */
    StringBuilder encode(StringBuilder stringBuilder);
}
