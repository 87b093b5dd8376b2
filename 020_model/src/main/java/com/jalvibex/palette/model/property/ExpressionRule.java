package com.jalvibex.palette.model.property;

/**
 * Validation rule stored under the "expression" id: the property value must match the pattern.
 */
public class ExpressionRule extends BasePropertyValidationRule {

    public static String EXPRESSION_ID = "expression";

    protected String pattern;
    protected String modifiers;

    public ExpressionRule() {
        super(EXPRESSION_ID);
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getModifiers() {
        return modifiers;
    }

    public void setModifiers(String modifiers) {
        this.modifiers = modifiers;
    }
}
