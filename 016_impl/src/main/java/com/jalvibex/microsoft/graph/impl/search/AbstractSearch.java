/*
 * Turns a search tree into a single string by running the builder-based encode on a fresh
 * StringBuilder, and toString reuses that.
 */
package com.jalvibex.microsoft.graph.impl.search;

public abstract class AbstractSearch implements Search {

    private static final int DEFAULT_CAPACITY = 256;

    @Override
    public String encode() {
        StringBuilder sb = new StringBuilder(DEFAULT_CAPACITY);
        sb = encode(sb);
        return sb.toString();
    }

    @Override
    public String toString() {
        return encode();
    }
}
