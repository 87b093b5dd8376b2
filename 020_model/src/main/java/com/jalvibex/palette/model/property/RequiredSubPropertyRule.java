package com.jalvibex.palette.model.property;

/**
 * Validation rule stored under the "required-sub-property" id: the property's object value must
 * hold a valid value under the key named by property; message explains the failure.
 */
public class RequiredSubPropertyRule extends BasePropertyValidationRule {

    public static String REQUIRED_SUB_PROPERTY_ID = "required-sub-property";

    protected String property;
    protected String message;

    public RequiredSubPropertyRule() {
        super(REQUIRED_SUB_PROPERTY_ID);
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
