package com.jalvibex.microsoft.graph.impl.filter;

public class FilterUtils {

    public static String escape(String value) {
        // An OData string literal: single quotes around, and each single quote doubled, so o'neil
        // becomes 'o''neil'.
        return "'" + value.replace("'", "''") + "'";
    }

    public static String escape(int value) {
        // Numbers are written bare.
        return String.valueOf(value);
    }
}
