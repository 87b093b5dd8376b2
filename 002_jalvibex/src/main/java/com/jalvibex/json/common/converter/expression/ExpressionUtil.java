/*
 * Tells whether a string should be treated as an expression rather than a literal: the exact token
 * "$INITIATOR", a whole ${...} value, or text containing ${...} or #{...} anywhere.
 */
package com.jalvibex.json.common.converter.expression;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ExpressionUtil {
    
    /**
     * DOTALL lets .* span newlines, so "a\n${x}" matches; the braces need at least one character
     * between them, so "#{}" does not match.
     */
    protected static final Pattern BACKEND_EXPRESSION_PATTERN = Pattern.compile(".*[$#]\\{.+}.*", Pattern.DOTALL);

    public static boolean isBackendExpressionValue(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }

        if (value.equals("$INITIATOR")) {
            return true;
        }

        // Also accepts "${}", which the pattern alone would reject.
        if (value.startsWith("${") && value.endsWith("}")) {
            return true;
        }

        Matcher matcher = BACKEND_EXPRESSION_PATTERN.matcher(value);
        return matcher.matches();
    }

}
