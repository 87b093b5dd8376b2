/*
 * A view of a ProductLicense that exposes its expiry as a java.util.Date and its properties under
 * the name entitlements.
 */
package com.jalvibex.license;

import java.util.Date;
import java.util.Map;

public class ProductLicenseResponse {

    private String productName;
    private String version;
    private Date expiryDate;
    private LicenseType type;
    private Map<String, String> entitlements;

    /**
     * Leaves every field null.
     */
    public ProductLicenseResponse() {
    }

    public ProductLicenseResponse(ProductLicense productLicense) {
        this.productName = productLicense.getProductName();
        this.version = productLicense.getVersion();
        this.expiryDate = Date.from(productLicense.getExpiryDate());
        this.type = productLicense.getType();
        // Shares the license's read-only map rather than copying it.
        this.entitlements = productLicense.getProperties();
    }

    public String getProductName() {
        return productName;
    }

    public String getVersion() {
        return version;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public LicenseType getType() {
        return type;
    }

    public Map<String, String> getEntitlements() {
        return entitlements;
    }
}
