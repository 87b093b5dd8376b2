/*
 * Abstract base holding the id that every property validation rule is constructed with.
 */
package com.jalvibex.palette.model.property;

public abstract class BasePropertyValidationRule {

    protected String id;

    public BasePropertyValidationRule(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
