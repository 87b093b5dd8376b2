/*
 * Signals the license service was not initialised; it inherits the parent's forbidden-error type
 * and the parent's skipped stack trace.
 */
package com.jalvibex.license.exception;

public class FlowableLicenseServiceNotInitializedException extends FlowableRequiredLicenseNotFoundException {

    private static final long serialVersionUID = 1L;

    public FlowableLicenseServiceNotInitializedException(String message) {
        super(message);
    }    

}
