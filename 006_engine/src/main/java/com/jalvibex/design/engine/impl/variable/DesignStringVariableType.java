/*
 * Flowable variable type that stores strings up to a configured length in the text field of a
 * variable's value fields and reads them back unchanged.
 */
package com.jalvibex.design.engine.impl.variable;

import org.flowable.variable.api.types.ValueFields;
import org.flowable.variable.api.types.VariableType;

public class DesignStringVariableType implements VariableType {

    public static final String TYPE = "string";
    private final int maxLength;

    public DesignStringVariableType(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public String getTypeName() {
        return TYPE;
    }

    @Override
    public boolean isCachable() {
        return true;
    }

    @Override
    public boolean isAbleToStore(Object value) {
        // Null is always accepted, so a null variable can be kept under this type.
        if (value == null) {
            return true;
        }
        if (value instanceof String stringValue) {
            // Length counts UTF-16 chars: with maxLength 5, "hello" fits but "hello!" is refused,
            // and non-strings are refused too.
            return stringValue.length() <= maxLength;
        }
        return false;
    }

    @Override
    public void setValue(Object value, ValueFields valueFields) {
        valueFields.setTextValue((String) value);
    }

    @Override
    public Object getValue(ValueFields valueFields) {
        return valueFields.getTextValue();
    }
}
