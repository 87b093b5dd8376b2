/*
 * A search renders itself as text, either standalone or into a given builder.
 */
package com.jalvibex.microsoft.graph.impl.search;

public interface Search {

    String encode();

    StringBuilder encode(StringBuilder sb);
}
