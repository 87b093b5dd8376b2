/*
 * Holds a product type, license type and version string, all required to be non-null at
 * construction and exposed through getters, with no setters.
 */
package com.jalvibex.license;

import org.springframework.util.Assert;

public class FlowableLicenseConfig {

    private ProductType productType;
    private LicenseType licenseType;
    private String version;

    public FlowableLicenseConfig(ProductType productType, LicenseType licenseType, String version) {
        // Spring Assert throws IllegalArgumentException with the given message when a value is
        // null.
        Assert.notNull(productType, "productType must not be null");
        Assert.notNull(licenseType, "licenseType must not be null");
        Assert.notNull(version, "version must not be null");
        this.productType = productType;
        this.licenseType = licenseType;
        this.version = version;
    }

    public ProductType getProductType() {
        return productType;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public String getVersion() {
        return version;
    }
    
    @Override
    public String toString() {
        // The version is printed in single quotes; the two enums use their own toString.
        return "FlowableLicenseConfig{" +
                "productType=" + productType +
                ", licenseType=" + licenseType +
                ", version='" + version + '\'' +
                '}';
    }
}
