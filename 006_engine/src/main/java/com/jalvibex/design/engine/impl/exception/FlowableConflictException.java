/*
 * Signals a conflict as a Flowable engine exception that carries only a message.
 */
package com.jalvibex.design.engine.impl.exception;

import org.flowable.common.engine.api.FlowableException;

public class FlowableConflictException extends FlowableException {

    public FlowableConflictException(String message) {
        super(message);
    }
}
