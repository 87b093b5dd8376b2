/*
 * Rejects keys containing /, ?, <, >, #, &, a backslash or whitespace. Separately, it strips every
 * character other than letters, digits, underscore, hyphen, dot and plus.
 */
package com.jalvibex.design.engine.impl.util;

import java.util.regex.Pattern;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;

public class KeyUtil {
    
    private static final Pattern INVALID_KEY_PATTERN = Pattern.compile(".*[/?<>#\\s\\\\&]+.*");
    private static final Pattern INVALID_KEY_CHARACTERS = Pattern.compile("[^a-zA-Z0-9_\\-.+]");

    public static void validateKey(String key, String keyNameInError) {
        if (isKeyInvalid(key)) {
            throw new FlowableIllegalArgumentException(keyNameInError + " is not valid. It contains invalid characters.");
        }
    }
    
    public static boolean isKeyInvalid(String key) {
        return INVALID_KEY_PATTERN.matcher(key).matches();
    }
    
    public static String removeInvalidCharacters(String key) {
        // Example: "my key#1é" becomes "mykey1", although é alone passes validateKey.
        return INVALID_KEY_CHARACTERS.matcher(key).replaceAll("");
    }
}
