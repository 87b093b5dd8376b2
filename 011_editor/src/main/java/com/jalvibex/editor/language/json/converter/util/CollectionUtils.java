package com.jalvibex.editor.language.json.converter.util;

import java.util.Collection;

/**
 * Null-safe emptiness checks for the lists of the BPMN model.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
