/*
 * Turns any FlowableConflictException thrown from a controller into an HTTP 409 response whose
 * JSON body is an ErrorInfo with the message "Conflict". The @ControllerAdvice has no basePackages
 * or other limits, so it applies to every controller in the application context.
 */
package com.jalvibex.design.rest.service.api.exception;

import com.jalvibex.design.engine.impl.exception.FlowableConflictException;

import jakarta.servlet.http.HttpServletRequest;

import org.flowable.common.rest.exception.ErrorInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@ControllerAdvice
public class DesignExceptionHandlerAdvice {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @ResponseStatus(HttpStatus.CONFLICT)
    @ExceptionHandler(value = FlowableConflictException.class)
    public @ResponseBody
    ErrorInfo handleConflict(FlowableConflictException e, HttpServletRequest request) {
        // The guard keeps the message and request details from being gathered when debug logging
        // is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Conflict. Message: {}, Request: {} {}", e.getMessage(), request.getMethod(), request.getRequestURI());
        }
        // The fixed text "Conflict" goes in as the message, and the exception is passed along with
        // it.
        return new ErrorInfo("Conflict", e);
    }
}
