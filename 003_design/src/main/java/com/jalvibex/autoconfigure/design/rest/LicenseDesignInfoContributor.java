/*
 * Adds license details to the info builder under the flowableLicense key. The licensee, primary
 * contact and issue date come from the overall license. The type, version and expiry date come
 * from the product license whose name matches the design product; if none matches, an error entry
 * takes their place. If the license check service throws FlowableLicenseNotFoundException, the
 * whole detail is a single error entry instead.
 */
package com.jalvibex.autoconfigure.design.rest;

import com.jalvibex.design.rest.service.api.info.DesignInfoContributor;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.license.LicenseCheckService;
import com.jalvibex.license.LicenseResponse;
import com.jalvibex.license.ProductLicenseResponse;
import com.jalvibex.license.exception.FlowableLicenseNotFoundException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class LicenseDesignInfoContributor implements DesignInfoContributor {

    protected static final String SCOPE = "flowableLicense";

    protected final LicenseCheckService licenseCheckService;

    public LicenseDesignInfoContributor(LicenseCheckService licenseCheckService) {
        this.licenseCheckService = licenseCheckService;
    }

    @Override
    public void contribute(Builder builder) {
        builder.withDetail(SCOPE, createContributionInformation());
    }

    /**
     * A LinkedHashMap keeps the keys in insertion order, so the general license fields come before
     * the product fields or the error entry. Exceptions other than
     * FlowableLicenseNotFoundException are not caught and propagate to the caller of contribute.
     */
    protected Map<String, Object> createContributionInformation() {
        try {
            LicenseResponse licenseInfo = licenseCheckService.getLicenseInfo();

            Map<String, Object> properties = new LinkedHashMap<>();

            properties.put("licensee", licenseInfo.getLicensee());
            properties.put("primaryContact", licenseInfo.getPrimaryContact());
            // The issue date is converted with toInstant, and so is the expiry date below.
            properties.put("issueDate", licenseInfo.getIssueDate().toInstant());

            ProductLicenseResponse designLicenseInfo = null;
            // The first matching product license wins and the break skips the rest, so a later
            // license with the same product name is ignored.
            for (ProductLicenseResponse productLicense : licenseInfo.getProductLicenses()) {
                if (DesignFlowableProduct.DESIGN.getProductName().equals(productLicense.getProductName())) {
                    designLicenseInfo = productLicense;
                    break;
                }
            }

            if (designLicenseInfo != null) {
                properties.put("type", designLicenseInfo.getType());
                properties.put("version", designLicenseInfo.getVersion());
                properties.put("expiryDate", designLicenseInfo.getExpiryDate().toInstant());
            } else {
                // The general license fields stay in the map next to this error, so the caller
                // still sees who holds the license.
                properties.put("error", "No design license");
            }

            return properties;

        } catch (FlowableLicenseNotFoundException ex) {
            // This returns a one-entry immutable map, so none of the licensee or date fields
            // appear in this case.
            return Collections.singletonMap("error", "License not found: " + ex.getMessage());
        }

    }
}
