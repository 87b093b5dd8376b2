/*
 * Text-level helpers for Liquibase changelog XML that read, replace or insert the logicalFilePath
 * attribute by plain string search and escape double hyphens for XML comments. The first
 * occurrence of the attribute name anywhere in the text is the one used.
 */
package com.jalvibex.design.engine.impl.util;

import java.util.regex.Pattern;

public class LiquibaseModelUtil {
    
    private static final String LOGICAL_FILE_PATH_ATTRIBUTE_NAME = "logicalFilePath";

    private static final String DOUBLE_DASH = "--";
    private static final String DOUBLE_DASH_ENCODED = "&#45;&#45;";
    private static final Pattern DOUBLE_DASH_PATTERN = Pattern.compile(DOUBLE_DASH);
    private static final Pattern DOUBLE_DASH_ENCODED_PATTERN = Pattern.compile(DOUBLE_DASH_ENCODED);

    /**
     * Example: logicalFilePath="app/x.xml" gives app/x.xml. Only double quotes count. Checking
     * firstQuoteIndex stops a search from -1 + 1 = 0 from matching an earlier quote.
     */
    public static String extractLogicalFilePath(String xml) {
        int logicalFilePathIndex = xml.indexOf(LOGICAL_FILE_PATH_ATTRIBUTE_NAME);
        if (logicalFilePathIndex < 0) {
            return null;
        }
        
        int firstQuoteIndex = xml.indexOf('"', logicalFilePathIndex);
        int secondQuoteIndex = xml.indexOf('"', firstQuoteIndex + 1);
        if (firstQuoteIndex >= 0 && secondQuoteIndex >= 0) {
            return xml.substring(firstQuoteIndex + 1, secondQuoteIndex);
        }
        return null;
    }
    
    public static String replaceLogicalFilePath(String xml, String key) {
        int logicalFilePathIndex = xml.indexOf(LOGICAL_FILE_PATH_ATTRIBUTE_NAME);
        if (logicalFilePathIndex < 0) {
            return insertLogicalFilePath(xml, key);
        }
        
        int firstQuoteIndex = xml.indexOf('"', logicalFilePathIndex);
        int secondQuoteIndex = xml.indexOf('"', firstQuoteIndex + 1);
        if (firstQuoteIndex >= 0 && secondQuoteIndex >= 0) {
            return xml.substring(0, firstQuoteIndex + 1) + key + xml.substring(secondQuoteIndex);
        }
        return xml;
    }
    
    /**
     * The attribute goes just before the first '>' after the element name, so <databaseChangeLog>
     * becomes <databaseChangeLog logicalFilePath="key">.
     */
    protected static String insertLogicalFilePath(String xml, String key) {
        int databaseChangeLogIndex = xml.indexOf("databaseChangeLog");
        if (databaseChangeLogIndex < 0) {
            return xml;
        }
        
        int databaseChangeLogCloseIndex = xml.indexOf('>', databaseChangeLogIndex);
        if (databaseChangeLogCloseIndex < 0) {
            return xml;
        }
        
        return xml.substring(0, databaseChangeLogCloseIndex) + " " + LOGICAL_FILE_PATH_ATTRIBUTE_NAME + "=\"" + key + "\"" + xml.substring(databaseChangeLogCloseIndex);
    }
    
    /**
     * XML comments may not contain "--", so "a---b" becomes "a&#45;&#45;-b". parseFromXmlComment
     * reverses this and returns null for null.
     */
    public static String parseForXmlComment(String value) {
        return DOUBLE_DASH_PATTERN.matcher(value).replaceAll(DOUBLE_DASH_ENCODED);
    }

    public static String parseFromXmlComment(String value) {
        if (value == null) {
            return null;
        }
        
        return DOUBLE_DASH_ENCODED_PATTERN.matcher(value).replaceAll(DOUBLE_DASH);
    }
}
