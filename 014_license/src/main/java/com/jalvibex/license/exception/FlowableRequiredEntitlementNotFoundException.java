package com.jalvibex.license.exception;

import org.flowable.common.engine.api.FlowableForbiddenException;

/**
 * Forbidden error for a missing entitlement. Its traces are empty, so the message must identify
 * the entitlement.
 */
public class FlowableRequiredEntitlementNotFoundException extends FlowableForbiddenException {

    private static final long serialVersionUID = 1L;

    public FlowableRequiredEntitlementNotFoundException(String message) {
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
