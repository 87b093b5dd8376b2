/*
 * Signals that a requested license does not exist; it extends Flowable's object-not-found
 * exception, so handlers for that type catch it.
 */
package com.jalvibex.license.exception;

import org.flowable.common.engine.api.FlowableObjectNotFoundException;

public class FlowableLicenseNotFoundException extends FlowableObjectNotFoundException {

    private static final long serialVersionUID = 1L;

    public FlowableLicenseNotFoundException(String message) {
        super(message);
    }
}
