/*
 * Escapes backslashes first and then quotes, so the quote escapes added second are not doubled.
 */
package com.jalvibex.microsoft.graph.impl.search;

public class SearchUtils {

    public static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
