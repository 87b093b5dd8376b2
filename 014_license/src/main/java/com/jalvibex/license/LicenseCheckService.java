package com.jalvibex.license;

import org.springframework.core.io.Resource;

/**
 * Single entry point for license checks, license info and entitlements.
 */
public interface LicenseCheckService {

    /**
     * Checks the license according to the given product and version.
     * If the license is not valid, an exception is thrown with details about the reason why it is not valid.
     *
     * @param flowableProducts - flowable products to be checked, must contain at least one item
     * @throws com.jalvibex.license.exception.FlowableRequiredLicenseNotFoundException if no valid license was found.
     */
    void executeLicenseCheck(FlowableProduct... flowableProducts);

    /**
     * Returns false rather than throwing when the license cannot be loaded or does not match.
     */
    boolean isValid(FlowableProduct flowableProduct);

    ProductLicenseResponse getProductLicenseInfo(FlowableProduct flowableProduct);

    LicenseResponse getLicenseInfo();

    LicenseResponse updateLicenseWithResource(Resource licenseResource);

    LicenseResponse updateLicense(byte[] licenseContent);

    LicenseStoreMode getLicenseStoreMode();

    void forceNextCheck();

    boolean hasEntitlement(LicenseEntitlement licenseEntitlement);

    boolean hasEntitlement(LicenseEntitlement licenseEntitlement, FlowableProduct flowableProduct);

    String getEntitlement(LicenseEntitlement licenseEntitlement);

    String getEntitlement(LicenseEntitlement licenseEntitlement, FlowableProduct flowableProduct);

    /**
     * Encrypts the given content and returns it as a String.
     */
    String encrypt(String content);
}
