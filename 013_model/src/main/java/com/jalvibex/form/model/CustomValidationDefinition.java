package com.jalvibex.form.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * One entry of the form "customValidations": an expression and the message shown when it fails.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class CustomValidationDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String expression;
    protected String errorMsg;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
