package com.jalvibex.license.exception;

/**
 * Checked error for a licence whose signature does not verify or that matches no product of the
 * check. LicenseExpiredException narrows it to an expired product licence.
 */
public class LicenseInvalidException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseInvalidException(String message) {
        super(message);
    }

    public LicenseInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
