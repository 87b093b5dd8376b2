/*
 * Turns exceptions thrown while handling servlet requests into JSON `ErrorInfo` bodies with a
 * matching HTTP status. Rate limits get 429, unmatched routes 404, oversized uploads 413, license
 * failures 500 and a missing entitlement 403. Handlers that log first check the level, so the
 * message and request details are only read when that level is on. All license and entitlement
 * handlers share one pattern: a fixed fallback text serves as the log prefix, and
 * `createErrorInfo` uses it as the response message only when the exception carries no message of
 * its own.
 */
package com.jalvibex.autoconfigure.design.servlet;

import com.jalvibex.design.engine.impl.sandbox.FlowableDesignRateLimitException;
import com.jalvibex.license.exception.FlowableEntitlementPrerequisiteNotMetException;
import com.jalvibex.license.exception.FlowableLicenseNotFoundException;
import com.jalvibex.license.exception.FlowableLicenseStoreInvalidException;
import com.jalvibex.license.exception.FlowableRequiredLicenseNotFoundException;
import com.jalvibex.license.exception.LicenseExpiredException;
import com.jalvibex.license.exception.LicenseInvalidException;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.rest.exception.ErrorInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.servlet.NoHandlerFoundException;

@ControllerAdvice
public class FlowableDesignExceptionHandlerAdvice {
    /**
     * Built from `getClass()`, so a subclass registered as advice logs under its own class name
     * rather than this one.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Indicates that the rate limit for an API has been hit.
     */
    @ResponseStatus(HttpStatus.TOO_MANY_REQUESTS)
    @ExceptionHandler(FlowableDesignRateLimitException.class)
    @ResponseBody
    public ErrorInfo handleRateLimitReached(FlowableDesignRateLimitException e, HttpServletRequest request) {
        // The method and URI are logged so a throttled caller can be traced; the guard skips
        // building the arguments when warn is off.
        if (logger.isWarnEnabled()) {
            logger.warn("Rate Limit Reached. Message: {}, Request: {} {}", e.getMessage(), request.getMethod(), request.getRequestURI());
        }
        // Unlike the license handlers, the response message is always this fixed text, whatever
        // the exception's own message says.
        return new ErrorInfo("Rate limit reached", e);
    }

    /**
     * Indicates that no endpoint of the servlet matches the request (DispatcherServlet raises this
     * instead of answering 404 itself).
     */
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ExceptionHandler(NoHandlerFoundException.class)
    @ResponseBody
    public ErrorInfo handleNoHandlerFound(NoHandlerFoundException e) {
        // Unmatched URLs are answered without any logging, so the noise of probing or mistyped
        // paths stays out of the log.
        return new ErrorInfo("Not found", e);
    }

    /**
     * Indicates that some content being uploaded is larger than the configured max upload size.
     */
    @ResponseStatus(HttpStatus.CONTENT_TOO_LARGE)
    @ExceptionHandler(MaxUploadSizeExceededException.class)
    @ResponseBody
    public ErrorInfo handleNotSupported(MaxUploadSizeExceededException e, HttpServletRequest request) {
        // This is logged at debug only, since an oversized upload is a client-side condition.
        if (logger.isDebugEnabled()) {
            logger.debug("Content too large. Message: {}, Request: {} {}", e.getMessage(), request.getMethod(), request.getRequestURI());
        }

        // No exception is passed here; the exception text is composed by hand just below instead.
        ErrorInfo errorInfo = new ErrorInfo("Content Too Large", null);
        long maxUploadSize = e.getMaxUploadSize();
        // For a limit of 1048576 this reads "Maximum upload size of 1048576 bytes exceeded". A
        // negative limit, meaning the limit is not known, drops the number and gives "Maximum
        // upload size exceeded".
        errorInfo.setException("Maximum upload size " + (maxUploadSize >= 0 ? "of " + maxUploadSize + " bytes " : "") + "exceeded");
        return errorInfo;
    }

    /**
     * Indicates that a required Flowable license could not be found.
     */
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ExceptionHandler(FlowableRequiredLicenseNotFoundException.class)
    @ResponseBody
    public ErrorInfo handleFlowableRequiredLicenseNotFound(FlowableRequiredLicenseNotFoundException e, HttpServletRequest request) {
        // The same text prefixes the warn log and becomes the response message if the exception
        // message is null or empty.
        String fallbackMessage = "Required Flowable license not found";
        if (logger.isWarnEnabled()) {
            logger.warn(fallbackMessage + ". Message: {}, Request: {} {}", e.getMessage(), request.getMethod(), request.getRequestURI());
        }
        return createErrorInfo(fallbackMessage, e);
    }

    /**
     * Indicates that a Flowable license could not be found.
     */
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ExceptionHandler(FlowableLicenseNotFoundException.class)
    @ResponseBody
    public ErrorInfo handleFlowableLicenseExceptionNotFound(FlowableLicenseNotFoundException e, HttpServletRequest request) {
        String fallbackMessage = "Flowable license not found";
        if (logger.isWarnEnabled()) {
            logger.warn(fallbackMessage + ". Message: {}, Request: {} {}", e.getMessage(), request.getMethod(), request.getRequestURI());
        }
        return createErrorInfo(fallbackMessage, e);
    }

    /**
     * Indicates that the store from where a Flowable license may have been loaded is invalid.
     */
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ExceptionHandler(FlowableLicenseStoreInvalidException.class)
    @ResponseBody
    public ErrorInfo handleFlowableLicenseStoreInvalid(FlowableLicenseStoreInvalidException e, HttpServletRequest request) {
        String fallbackMessage = "Flowable license store invalid";
        if (logger.isWarnEnabled()) {
            logger.warn(fallbackMessage + ". Message: {}, Request: {} {}", e.getMessage(), request.getMethod(), request.getRequestURI());
        }
        return createErrorInfo(fallbackMessage, e);
    }

    /**
     * Indicates that a Flowable license is expired.
     */
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ExceptionHandler(LicenseExpiredException.class)
    @ResponseBody
    public ErrorInfo handleLicenseExpired(LicenseExpiredException e, HttpServletRequest request) {
        String fallbackMessage = "Flowable license expired";
        if (logger.isWarnEnabled()) {
            logger.warn(fallbackMessage + ". Message: {}, Request: {} {}", e.getMessage(), request.getMethod(), request.getRequestURI());
        }
        return createErrorInfo(fallbackMessage, e);
    }

    /**
     * Indicates that a Flowable license is invalid.
     */
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ExceptionHandler(LicenseInvalidException.class)
    @ResponseBody
    public ErrorInfo handleLicenseExpired(LicenseInvalidException e, HttpServletRequest request) {
        String fallbackMessage = "Flowable license invalid";
        if (logger.isWarnEnabled()) {
            logger.warn(fallbackMessage + ". Message: {}, Request: {} {}", e.getMessage(), request.getMethod(), request.getRequestURI());
        }
        return createErrorInfo(fallbackMessage, e);
    }

    /**
     * Indicates that a Flowable design feature isn't entitled in the license.
     */
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ExceptionHandler(FlowableEntitlementPrerequisiteNotMetException.class)
    @ResponseBody
    public ErrorInfo handleEntitlementPrerequisiteNotMet(FlowableEntitlementPrerequisiteNotMetException e, HttpServletRequest request) {
        String fallbackMessage = "Flowable license entitlement not met";
        if (logger.isWarnEnabled()) {
            logger.warn(fallbackMessage + ". Message: {}, Request: {} {}", e.getMessage(), request.getMethod(), request.getRequestURI());
        }
        return createErrorInfo(fallbackMessage, e);
    }

    /**
     * Chooses the response message: the exception's own message when it has one, otherwise the
     * fallback. The exception itself is still passed to `ErrorInfo` in both cases.
     */
    protected ErrorInfo createErrorInfo(String fallBackMessage, Exception exception) {
        String errorMessage;
        // `isNotEmpty` treats null and "" alike, so both fall back. A whitespace-only message
        // counts as present and is returned as is. A null exception also falls back, without
        // throwing.
        if (exception != null && StringUtils.isNotEmpty(exception.getMessage())) {
            errorMessage = exception.getMessage();
        } else {
            errorMessage = fallBackMessage;
        }

        return new ErrorInfo(errorMessage, exception);
    }
}
