/*
 * Signals an expired license as a kind of invalid-license exception, and carries the affected
 * ProductLicense so handlers can read it through getProductLicense.
 */
package com.jalvibex.license.exception;

import com.jalvibex.license.ProductLicense;

public class LicenseExpiredException extends LicenseInvalidException {

    private static final long serialVersionUID = 27L;

    private final ProductLicense productLicense;

    public LicenseExpiredException(final String message, final ProductLicense productLicense) {
        super(message);
        this.productLicense = productLicense;
    }
    
    public ProductLicense getProductLicense() {
        return productLicense;
    }
}
