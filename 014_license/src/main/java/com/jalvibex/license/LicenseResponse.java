/*
 * Snapshot of a License's general fields and product licenses, with the Instant issue date
 * converted to java.util.Date and each product mapped through ProductLicenseResponse. The
 * no-argument constructor leaves every field null, and there are no setters.
 */
package com.jalvibex.license;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class LicenseResponse {

    private String licensee;
    private String primaryContact;
    private Date issueDate;
    private List<ProductLicenseResponse> productLicenses;

    public LicenseResponse() {
    }

    public LicenseResponse(License license) {
        this.licensee = license.getLicensee();
        this.primaryContact = license.getPrimaryContact();
        // Date.from throws IllegalArgumentException when the instant lies outside the range a Date
        // can hold.
        this.issueDate = Date.from(license.getIssueDate());
        this.productLicenses = license.getProductLicenses().stream()
                .map(ProductLicenseResponse::new)
                .collect(Collectors.toList());
    }

    public String getLicensee() {
        return licensee;
    }

    public String getPrimaryContact() {
        return primaryContact;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public List<ProductLicenseResponse> getProductLicenses() {
        return productLicenses;
    }

}
