package com.jalvibex.license.exception;

import org.flowable.common.engine.api.FlowableForbiddenException;

/**
 * Forbidden error for an unmet entitlement prerequisite. Its traces carry no frames, so find where
 * it was thrown by its message.
 */
public class FlowableEntitlementPrerequisiteNotMetException extends FlowableForbiddenException {

    private static final long serialVersionUID = 1L;

    public FlowableEntitlementPrerequisiteNotMetException(String message) {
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
