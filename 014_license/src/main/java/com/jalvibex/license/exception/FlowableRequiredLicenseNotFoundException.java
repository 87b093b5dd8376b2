package com.jalvibex.license.exception;

import org.flowable.common.engine.api.FlowableForbiddenException;

/**
 * Forbidden error for a missing required license. Subclasses also skip stack trace capture.
 */
public class FlowableRequiredLicenseNotFoundException extends FlowableForbiddenException {

    private static final long serialVersionUID = 1L;

    public FlowableRequiredLicenseNotFoundException(String message) {
        super(message);
    }

    /**
     * Override fillInStackTrace to prevent the stack trace from being filled in
     */
    @Override
    public Throwable fillInStackTrace() {
        return this;
    }

}
