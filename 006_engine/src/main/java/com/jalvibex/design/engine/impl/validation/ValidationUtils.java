/*
 * Static string checks for the validators: expression markers, ISO-8601 durations, whole numbers
 * and regex syntax.
 */
package com.jalvibex.design.engine.impl.validation;

import java.time.Duration;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ValidationUtils {
    
    /**
     * One or more ASCII digits and nothing else, so no sign, decimal point or spaces.
     */
    private static final Pattern NUMBER = Pattern.compile("^[0-9]+$");
    
    /**
     * Expressions pass without parsing; otherwise Duration.parse decides, accepting forms such as
     * "PT15M" or "P2D".
     */
    public static boolean isValidIso8601DurationOrExpression(String input) {
        if (isExpression(input)) return true;
        try {
            Duration.parse(input);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Loose check: a marker anywhere plus any closing brace, so "due ${x} later" passes.
     */
    public static boolean isExpression(String delegateExpression) {
        return (delegateExpression.contains("${") || delegateExpression.contains("#{")) && delegateExpression.contains("}");
    }
    
    /**
     * Whole string must be wrapped: "${bean}" passes, "x ${bean}" does not.
     */
    public static boolean isDelegateExpression(String delegateExpression) {
        return (delegateExpression.startsWith("${") || delegateExpression.startsWith("#{")) && delegateExpression.endsWith("}");
    }
    
    public static boolean isValidNumber(String input) {
        return NUMBER.matcher(input).matches();
    }
    
    /**
     * Returns null when text compiles as a regex, otherwise the parser's error message.
     */
    public static String getRegexErrorMessage(String text) { 
        try {
            Pattern.compile(text);
            return null;
        } catch (PatternSyntaxException e) {
            return e.getMessage();
        }
    }
    
}
