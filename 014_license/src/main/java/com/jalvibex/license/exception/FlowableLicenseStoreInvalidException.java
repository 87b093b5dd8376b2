/*
 * Reports an invalid license store as a general Flowable exception; the two-argument constructor
 * keeps the underlying cause for diagnosis.
 */
package com.jalvibex.license.exception;

import org.flowable.common.engine.api.FlowableException;

public class FlowableLicenseStoreInvalidException extends FlowableException {

    private static final long serialVersionUID = 1L;

    public FlowableLicenseStoreInvalidException(String message) {
        super(message);
    }   
    
    public FlowableLicenseStoreInvalidException(String message, Throwable cause) {
        super(message, cause);
    }    

}
