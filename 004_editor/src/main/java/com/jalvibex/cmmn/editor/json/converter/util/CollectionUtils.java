package com.jalvibex.cmmn.editor.json.converter.util;

import java.util.Collection;

/**
 * Null-safe emptiness checks for the collections the CMMN converters read from the model.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
