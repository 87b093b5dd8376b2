/*
 * Carries one text message from a generator run.
 */
package com.jalvibex.design.rest.service.api.model.generator;

public class GeneratorMessage {

    protected String message;

    public GeneratorMessage(String message) {
        this.message = message;
    }

    /**
     * Builds the text with String.format, e.g. ("Skipped %s", "op1") gives "Skipped op1"; a call
     * with only a string picks the other constructor, so its % signs stay literal.
     */
    public GeneratorMessage(String message, Object... vars) {
        this.message = String.format(message, vars);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
