/*
 * Declares how the license is stored, read and removed, with getLicenseInfo and
 * getLicenseWithResource as two ways to read it.
 */
package com.jalvibex.license.db;

import org.springframework.core.io.Resource;

public interface LicenseStoreService {

    LicenseEntity storeLicenseResource(Resource licenseResource);

    LicenseEntity storeLicense(byte[] licenseByteArray);

    LicenseEntity getLicenseInfo();

    LicenseEntity getLicenseWithResource();

    void removeLicense();
}
