/*
 * License service that loads its license once, from a location resolved through a Spring
 * ResourceLoader while the object is built. Both update methods refuse with
 * UnsupportedOperationException, checkLatestLicenseInfo does nothing, and the store mode reports
 * FILE.
 */
package com.jalvibex.license;

import com.jalvibex.license.exception.FlowableLicenseServiceNotInitializedException;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public final class LicenseFileCheckService extends BaseLicenseCheckService {

    private final String licenseLocation;
    private final ResourceLoader resourceLoader;

    public LicenseFileCheckService(String licenseLocation, ResourceLoader resourceLoader) {
        this.licenseLocation = licenseLocation;
        this.resourceLoader = resourceLoader;
        // Runs last in the constructor because initialize reads both fields set above.
        initialize();
    }

    @Override
    public LicenseResponse updateLicenseWithResource(Resource licenseResource) {
        logger.warn("Updating license file is not implemented");
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported in file mode.
     */
    @Override
    public LicenseResponse updateLicense(byte[] licenseByteArray) {
        logger.warn("Updating license file is not implemented");
        throw new UnsupportedOperationException();
    }

    @Override
    protected void initialize() {
        // A missing loader fails construction with an exception, while any failure inside the try
        // below is only logged.
        if (resourceLoader == null) {
            throw new FlowableLicenseServiceNotInitializedException("Resource loader not available");
        }

        try {
            Resource licenseResource = resourceLoader.getResource(licenseLocation);
            initialize(licenseResource);
        } catch (Exception ex) {
            logger.warn("Could not initialize License Service");
        }
    }

    @Override
    protected void checkLatestLicenseInfo() {
        // file store mode doesn't check
    }

    @Override
    public LicenseStoreMode getLicenseStoreMode() {
        return LicenseStoreMode.FILE;
    }

}
